/*
 * Answers mock match queries. handle decodes a posted MockRequest, match asks the resolver for
 * groups and sequence, finds a mock with MockMatcher, and counts how often each mock is hit per
 * sequence. It then returns the ResponseFactory result as JSON. Counters last across requests
 * until clearSequence drops them.
 */
package app.zephyr

import com.sun.net.httpserver.HttpExchange
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class MockDispatcher(
    private val mocks: List<NetworkMock>,
    private val groups: List<MockGroup>,
    private val resolver: (String?) -> Selection,
    private val scopedMocks: Set<String>
) {
    data class Selection(
        val groups: Set<String>,
        val sequence: String?
    )

    /**
     * Keyed by sequence (empty for the default) and mock id; counters start at 0, so the first hit
     * yields invocation 1.
     */
    private val sequenceCounters = ConcurrentHashMap<Pair<String, String>, AtomicInteger>()
    private val rules = MockMatcher.rules(mocks, groups)
    /**
     * Rules and the group-match check are computed once at construction; later changes to the
     * lists are not reflected.
     */
    private val hasMatches = MockMatcher.groupMatches(mocks, groups).isNotEmpty()

    // A null sequence clears the counters kept under the default (empty) sequence key.
    fun clearSequence(sequence: String? = null) {
        sequenceCounters.keys.removeIf { key ->
            key.first == (sequence ?: "")
        }
    }

    fun match(request: MockRequest): MockResponse {
        val selection = resolver(request.selectionKey())
        val match = MockMatcher.findMock(
            mocks,
            groups,
            selection.groups,
            request.method(),
            request.url(),
            request.headers(),
            request.body(),
            request.query(),
            scopedMocks
        ) ?: return ResponseFactory.unmatched(hasMatches, rules)

        val sequenceKey = selection.sequence ?: ""
        // For example, the third hit of mock "m1" in sequence "ABC" increments ("ABC", "m1") to 3,
        // and that number goes to toMatch.
        val invocation = sequenceCounters
            .computeIfAbsent(sequenceKey to match.id) { AtomicInteger(0) }
            .incrementAndGet()
        val resolvedMatch = MockMatcher.toMatch(match, invocation)
        // A resolved failure returns early, so no transaction or UUID is created for it.
        if (resolvedMatch.failure() != null) {
            return ResponseFactory.failed(resolvedMatch, rules)
        }
        val transaction = ResponseFactory.transaction(
            request,
            resolvedMatch,
            System.currentTimeMillis()
        ) { UUID.randomUUID().toString() }
        return ResponseFactory.withTransaction(resolvedMatch, transaction, rules)
    }

    fun handle(exchange: HttpExchange) {
        // Any read or decode exception becomes null and ends in a 400. The body is read before the
        // method check, so non-POST bodies are also drained.
        val request = runCatching {
            val raw = exchange.requestBody.use { it.readBytes().decodeToString() }
            JsonFormat.json().decodeFromString(MockRequest.serializer(), raw)
        }.getOrNull()

        if (exchange.requestMethod != "POST" || request == null) {
            respond(exchange, 400, "Invalid payload")
            return
        }

        respond(exchange, 200, JsonFormat.json().encodeToString(MockResponse.serializer(), match(request)))
    }

    companion object {
        fun respond(exchange: HttpExchange, code: Int, body: String) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            // An empty body is sent with length -1, meaning no response body at all.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { out -> if (bytes.isNotEmpty()) out.write(bytes) }
        }
    }
}
