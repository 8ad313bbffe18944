/*
 * Unit tests of MockMatcher.findMock and EmbeddedMockServer, plus mockHttp, which the end-to-end
 * mock test also uses. Every mock built here answers 201 with an X-Mock header and a body naming
 * its id, so each response shows which mock matched. server starts a server on an OS-chosen port
 * and always stops it; during opens a session for a set of groups and ends it even when an
 * assertion fails.
 */
package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** "code X-Mock body" of a request to [url]. */
fun mockHttp(url: String, method: String = "GET", body: String? = null): String {
    val c = URI(url).toURL().openConnection() as HttpURLConnection
    c.requestMethod = method
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
    // HttpURLConnection's inputStream throws for codes of 400 and above, so those are read from
    // errorStream; a missing body leaves an empty part, and trim drops the trailing space.
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return "${c.responseCode} ${c.getHeaderField("X-Mock")} ${stream?.use { it.readBytes().decodeToString() } ?: ""}".trim()
}

/** Job 14: which mock answers a request, and how. */
class MockMatcherTest {
    private fun mock(id: String, method: String = "*", url: String = "/offers", kind: String = "http", seq: List<NetworkMock.Step> = emptyList()) =
        NetworkMock(id, kind, method, url, 201, mapOf("X-Mock" to id), "body of $id", seq)

    @Test
    fun `method and URL pattern - star or same method, blank any URL, else a part`() {
        """
        * | /offers | DELETE | https://shop.example/offers | true
        get | /offers | GET | https://shop.example/offers | true
        POST | /offers | GET | https://shop.example/offers | false
        GET |  | GET | https://any.example/x?y=1 | true
        GET | /OFFERS | GET | https://shop.example/offers/summer?p=2 | true
        GET | /offers | GET | https://shop.example/sale | false
        """.trim().lines().map { line -> line.split('|').map { it.trim() } }.forEach { c ->
            val found = MockMatcher.findMock(listOf(mock("m", c[0], c[1])), emptyList(), emptySet(), c[2], c[3], emptyMap(), null, emptyMap(), emptySet())
            assertEquals(c[4].toBoolean(), found != null, "$c")
        }
    }

    @Test
    fun `groups - active groups first in their order, then picked rules, then ungrouped, others never`() {
        val mocks = listOf(mock("loose"), mock("picked"), mock("b1"), mock("a1"))
        val groups = listOf(MockGroup("a", listOf("a1", "picked")), MockGroup("b", listOf("b1")))
        fun find(active: Set<String>, picked: Set<String> = emptySet(), from: List<NetworkMock> = mocks) =
            MockMatcher.findMock(from, groups, active, "GET", "https://shop.example/offers", emptyMap(), null, emptyMap(), picked)?.id
        // Group a comes before b in groups, so a1 wins even though the active set names b first
        // and b1 precedes a1 in the mock list.
        assertEquals("a1", find(setOf("b", "a")))
        // picked sits in the inactive group a, yet b1 still outranks it: active groups come before
        // picked rules.
        assertEquals("b1", find(setOf("b"), setOf("picked")))
        assertEquals("picked", find(emptySet(), setOf("picked")))
        assertEquals("loose", find(emptySet()))
        // a1 belongs only to group a, which is inactive, so nothing matches.
        assertEquals(null, find(setOf("b"), from = listOf(mocks.last())))
    }

    private fun <T> server(mocks: List<NetworkMock>, groups: List<MockGroup>, block: (EmbeddedMockServer, String) -> T): T {
        val server = EmbeddedMockServer(mocks, 0, "127.0.0.1", groups, emptySet(), emptySet())
        server.start()
        try { return block(server, server.getUrl()) } finally { server.stop() }
    }

    private fun <T> EmbeddedMockServer.during(groups: Set<String>, block: () -> T): T {
        val session = begin(groups)
        try { return block() } finally { session.end() }
    }

    /**
     * Drops the code and header from mockHttp's text, leaving the JSON body, and joins four of its
     * fields with spaces, using null for any that are absent.
     */
    private fun check(base: String, method: String, url: String) =
        Json.parseToJsonElement(mockHttp("$base/api/intercept-check", "POST", """{"method": "$method", "url": "$url"}""").substringAfter(' ').substringAfter(' '))
            .let { a -> listOf("matched", "mockId", "statusCode", "body").joinToString(" ") { "${a.s(it)}" } }

    @Test
    fun `sequences - n-th intercept check n-th entry, past the end unmatched, restarted per session`() {
        // The default Step answers with the mock's own status and body, as the second check shows.
        val seq = listOf(NetworkMock.Step(503, null, "busy"), NetworkMock.Step())
        server(listOf(mock("pay", "POST", "/checkout", seq = seq)), emptyList()) { server, base ->
            server.during(emptySet()) {
                assertEquals("true pay 503 busy", check(base, "POST", "https://shop.example/checkout"))
                assertEquals("true pay 201 body of pay", check(base, "POST", "https://shop.example/checkout"))
                // x/checkout still fits the /checkout pattern, so past the end of the sequence the
                // check reports matched false while still naming pay.
                assertEquals("false pay null null", check(base, "POST", "https://x/checkout"))
            }
            // A new session starts the sequence over at its first entry.
            server.during(emptySet()) { assertEquals("true pay 503 busy", check(base, "POST", "https://x/checkout")) }
        }
    }

    @Test
    fun `unmatched answers - 404 or matched false, groups only during their session, stream mocks only intercepted`() {
        val mocks = listOf(mock("sale", "GET"), mock("feed", url = "/feed", kind = "stream"))
        server(mocks, listOf(MockGroup("offers", listOf("sale")))) { server, base ->
            assertEquals("404 null", mockHttp("$base/offers"))
            server.during(setOf("offers")) {
                assertEquals("201 sale body of sale", mockHttp("$base/offers?x=1"))
                assertEquals("404 null", mockHttp("$base/offers", "POST", "{}"))
            }
            assertEquals("404 null", mockHttp("$base/offers"))
            // A stream mock is never served over HTTP, only reported by intercept-check.
            assertEquals("404 null", mockHttp("$base/feed"))
            assertEquals("true feed 201 body of feed", check(base, "GET", "https://shop.example/feed"))
            // With no session open, intercept-check doesn't match the grouped sale mock either.
            assertEquals("false null null null", check(base, "GET", "https://shop.example/offers"))
            assertEquals("400 null Invalid payload", mockHttp("$base/api/intercept-check"))
        }
    }
}
