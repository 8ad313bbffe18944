package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.net.BindException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class MockServerManager
/**
 * Starts the primary mock server and gives each target its own server on a free port, wired to
 * it by [forwarder]. When [bindToPort] is set the primary server tries [port] first and falls
 * back to a free port if it is taken.
 */
internal constructor(
    mocks: List<NetworkMock>,
    targets: List<String>,
    private val log: (String) -> Unit,
    groups: List<MockGroup> = emptyList(),
    baseGroups: Set<String> = emptySet(),
    private val forwarder: MockPortForwarder = AdbReverseForwarder,
    private val port: Int = DEFAULT_PORT,
    bindToPort: Boolean = false,
    scopedMocks: Set<String> = emptySet(),
) : AutoCloseable {
    private val serverFactory: (Int) -> EmbeddedMockServer =
        { EmbeddedMockServer(mocks, it, "127.0.0.1", groups, baseGroups, scopedMocks) }

    // Tears the mocks down if the JVM exits without close(); unregistered again on a clean close.
    private val shutdownHook: Thread = Thread(
        { this.close() },
        "mock-server-close",
    )

    /** The primary server; replaced by one on a free port when the configured port is taken. */
    private var server = serverFactory(if (bindToPort) port else 0)

    // Each target's own server and its port, guarded by synchronizing on the map itself.
    private val serversByTarget = LinkedHashMap<String, Pair<EmbeddedMockServer, Int>>()

    // Targets on which the primary server's port was mapped.
    private val mappedTargets = CopyOnWriteArrayList<String>()

    // Targets whose interceptor port now points at their own server, with the port it held before.
    private val interceptedTargets = CopyOnWriteArrayList<Pair<String, Int?>>()

    /** One-shot teardown guard: an explicit `close()` and the shutdown hook both funnel here; a
     *  late invocation waits on [closeLatch] for the first one to finish, but only for a bounded
     *  time. */
    private val closed = AtomicBoolean(false)

    private val closeLatch = CountDownLatch(1)

    private val activePort: Int

    val url: String

    init {
        // bindPort may swap in a fallback server, so the URL must be read only after it returns.
        activePort = bindPort(bindToPort)
        url = server.getUrl()

        // Adding a hook throws once the JVM is already shutting down. The manager still works
        // without it.
        runCatching { Runtime.getRuntime().addShutdownHook(shutdownHook) }

        for (target in targets) {
            val targetServer = serverFactory(0)
            val targetPort = targetServer.start()
            // The target is registered before any mapping, so isMapped can find its port during
            // teardown even if a later mapping fails.
            synchronized(serversByTarget) { serversByTarget[target] = targetServer to targetPort }

            // When the primary server holds the configured port, attachInterceptor maps that same
            // port below. A second mapping is only needed when the primary server ended up
            // elsewhere.
            if (activePort != this.port) {
                forwarder.mapPort(target, activePort, targetPort).fold(
                    onSuccess = { mappedTargets.add(target) },
                    onFailure = {
                        log(
                            "[mocks] couldn't map the mock server onto $target " +
                                "(${it.message}); it won't reach it"
                        )
                    },
                )
            }
            // This runs for every target, whether or not the primary mapping above succeeded.
            attachInterceptor(target, targetPort)
        }
    }

    /** The port of [target]'s own server, or null for a target this manager doesn't serve. */
    fun portOf(target: String): Int? =
        synchronized(serversByTarget) { serversByTarget[target]?.second }

    /** With [byTarget], [target]'s own server; otherwise the primary server, scoped to [target]
     *  when one is given. */
    fun resolveServer(target: String?, byTarget: Boolean): SessionFactory? = if (byTarget)
        target?.let { synchronized(serversByTarget) { serversByTarget[it]?.first } }
    else
        if (target != null) server.forSequence(target) else server

    /** Starts the primary server; when [bindToPort] is set and the port is already held (a running
     *  Dev Scenario, another run carrying mocks), falls back to a server on a free port. */
    private fun bindPort(bindToPort: Boolean): Int {
        if (!bindToPort) return server.start()
        try {
            return server.start()
        } catch (_: BindException) {
            log(
                "[mocks] port $port is in use (a running Dev Scenario or another run with " +
                    "mocks), so the iOS interceptor's mock checks won't reach this run's mocks; " +
                    "free it to use them on iOS simulators"
            )
            // The failed server is replaced before the retry, so url, resolveServer and teardown
            // all use the server that actually started.
            server = serverFactory(0)
            return server.start()
        }
    }

    private fun attachInterceptor(target: String, targetPort: Int) {
        // Whatever another reverse already forwards on the port is remembered so close() puts
        // it back instead of guessing vanilla.
        val previous = runCatching { forwarder.mappedPort(target, port) }.getOrNull()
        forwarder.mapPort(target, port, targetPort).fold(
            onSuccess = { interceptedTargets.add(target to previous) },
            onFailure = {
                log(
                    "[mocks] couldn't point the in-app interceptor on $target at the mock " +
                        "server (${it.message}); its mock checks won't reach it"
                )
            },
        )
    }

    override fun close() {
        // Only the first caller gets past this, so teardown runs at most once, whether from
        // close() or the hook.
        if (!closed.compareAndSet(false, true)) {
            // Another invocation is running or done: wait for it to finish rather than
            // returning immediately. Bounded on purpose: see [closed].
            closeLatch.await(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)
            return
        }
        try {
            teardown()
        } finally {
            // The latch is released in finally, so waiting callers are not held for the full
            // timeout when teardown throws.
            closeLatch.countDown()
        }
    }

    private fun teardown() {
        // The hook can't unregister itself while the JVM is shutting down.
        if (Thread.currentThread() != shutdownHook) {
            // Removing a hook from another thread during shutdown throws IllegalStateException,
            // which is ignored here.
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }

        // Only touch mappings that still point at this manager's servers: restore what was
        // there before, or remove the mapping; a mapping taken over since is left alone.
        for ((target, previous) in interceptedTargets) {
            runCatching {
                if (isMapped(target, port))
                    if (previous != null) forwarder.mapPort(target, port, previous)
                    else forwarder.removeMapping(target, port)
            }
        }
        for (target in mappedTargets) {
            runCatching {
                if (isMapped(target, activePort)) forwarder.removeMapping(target, activePort)
            }
        }
        server.stop()
        // Servers are copied under the lock and stopped outside it, so a slow stop doesn't block
        // portOf or resolveServer.
        synchronized(serversByTarget) { serversByTarget.values.toList() }
            .forEach { (targetServer, _) -> targetServer.stop() }
    }

    /** Whether [remotePort] on [target] still forwards to [target]'s own server. */
    private fun isMapped(target: String, remotePort: Int): Boolean {
        // An unknown target counts as unmapped, so its mappings are never touched.
        val targetPort = portOf(target) ?: return false
        return forwarder.mappedPort(target, remotePort) == targetPort
    }

    companion object {
        private const val DEFAULT_PORT = 27080

        /** How long a late [MockServerManager.close] waits for the teardown already under way. */
        private const val CLOSE_WAIT_SECONDS = 10L
    }
}
