/*
 * Runs a local HTTP server on the JDK's built-in server that answers plain requests from "http"
 * mocks, passes JSON match queries at /api/intercept-check to a MockDispatcher, and acknowledges
 * log posts with 204. Callers open sessions through begin or forSequence. Each session adds a
 * (sequence key, groups) entry to the shared selections list and recomputes activeGroups, and
 * closing its RunSession removes that entry again. The dispatcher's resolver reads the same list,
 * so a request naming an open sequence gets the union of that sequence's groups. Dispatcher
 * counters are cleared when the first entry opens, when a key first appears, and when a key's last
 * entry or the last entry overall closes.
 */
package app.zephyr

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * HTTP server that serves mocks. Matching itself delegates to the
 * shared [MockMatcher].
 */
class EmbeddedMockServer(
    private val mocks: List<NetworkMock>,
    private val port: Int,
    private val host: String,
    private val groups: List<MockGroup>,
    private val baseGroups: Set<String>,
    private val scopedMocks: Set<String>
) : SessionFactory {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    /**
     * A list rather than a set, so two sessions with equal keys and groups stay separate entries,
     * and each one is removed by identity.
     */
    private val selections = mutableListOf<Pair<String?, Set<String>>>()
    /**
     * Volatile because server threads read it in handleMock and in the resolver without holding
     * the selections lock.
     */
    @Volatile private var activeGroups: Set<String> = baseGroups
    private val responder = MockDispatcher(mocks, groups, { sequence ->
        val normalized = sequence?.uppercase()
        // The key is uppercased to match keys stored by openSession, so "abc" finds entries opened
        // as "ABC"; a null key or a key with no open entry falls back to activeGroups with no
        // sequence.
        val matches = if (normalized == null) emptyList<Pair<String?, Set<String>>>()
                      else synchronized(selections) { selections.filter { it.first == normalized } }
        if (matches.isNotEmpty()) MockDispatcher.Selection(matches.flatMap { it.second }.toHashSet(), normalized)
        else MockDispatcher.Selection(activeGroups, null)
    }, scopedMocks)

    override fun begin(groups: Set<String>): RunSession =
        openSelection(null, groups)

    fun forSequence(sequenceKey: String): SessionFactory = SessionFactory { groups ->
        openSession(sequenceKey, groups)
    }

    private fun openSession(sequenceKey: String, groups: Set<String>): RunSession {
        val normalized = sequenceKey.uppercase()
        return openSelection(normalized, groups)
    }

    private fun openSelection(sequenceKey: String?, groups: Set<String>): RunSession {
        // The copied set keeps later changes by the caller out of the session, and this exact pair
        // object is what the close action looks for.
        val entry = sequenceKey to HashSet(groups)
        synchronized(selections) {
            // Opening the first entry drops counters left from earlier runs, including those under
            // the default key.
            if (selections.isEmpty()) responder.clearSequence()
            if (sequenceKey != null && selections.none { it.first == sequenceKey }) {
                responder.clearSequence(sequenceKey)
            }
            selections += entry
            activeGroups = selections.flatMap { it.second }.toHashSet()
        }
        return RunSession {
            synchronized(selections) {
                // Identity removal makes a second close a no-op, so groups and counters are only
                // recomputed once per session.
                if (selections.removeIf { it === entry }) {
                    // With no sessions left, the server goes back to the constructor's base
                    // groups.
                    activeGroups = if (selections.isEmpty()) baseGroups
                                   else selections.flatMap { it.second }.toHashSet()
                    if (selections.isEmpty()) responder.clearSequence()
                    if (sequenceKey != null && selections.none { it.first == sequenceKey }) {
                        responder.clearSequence(sequenceKey)
                    }
                }
            }
        }
    }

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(host, port), 0)
        s.createContext("/") { exchange -> handleMock(exchange) }
        s.createContext("/api/intercept-check") { exchange -> responder.handle(exchange) }
        LOG_PATHS.forEach { path -> s.createContext(path) { exchange -> drainRequest(exchange) } }
        // Daemon threads keep this four-thread pool from holding the JVM open after stop is
        // skipped.
        val exec = Executors.newFixedThreadPool(4) { r -> Thread(r, "mock-server").apply { isDaemon = true } }
        executor = exec
        s.executor = exec
        s.start()
        server = s
        // Returns the bound port, which differs from the requested one when port 0 asks for any
        // free port.
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    fun getUrl(): String {
        val address = server?.address ?: throw IllegalStateException("EmbeddedMockServer not started")
        // Always reports localhost, whatever host the server was bound to.
        return "http://localhost:${address.port}"
    }

    private fun drainRequest(exchange: HttpExchange) {
        // Traffic posted to the log endpoints is not recorded here; the body
        // is drained so the connection closes cleanly, then acked with 204.
        exchange.requestBody.use { it.readBytes() }
        MockDispatcher.respond(exchange, 204, "")
    }

    private fun handleMock(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val url = exchange.requestURI.toString()
        val match = MockMatcher.candidates(mocks, groups, activeGroups, scopedMocks)
            .filter { it.kind == "http" }
            .firstOrNull { mock ->
                val methodOk = mock.method == "*" || mock.method.equals(method, ignoreCase = true)
                // A blank pattern matches every URL, and other patterns are case-insensitive
                // substrings, so the first fitting candidate in list order wins.
                val urlOk = mock.urlPattern.isBlank() || url.contains(mock.urlPattern, ignoreCase = true)
                methodOk && urlOk
            }

        if (match == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }

        val body = match.responseBody.toByteArray(Charsets.UTF_8)
        match.responseHeaders.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        // JSON is the default content type only when the mock sets no Content-Type header in any
        // letter case.
        if (match.responseHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        }
        exchange.sendResponseHeaders(match.responseCode, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private val LOG_PATHS = listOf("/api/network-logs", "/api/network-streams")
    }
}
