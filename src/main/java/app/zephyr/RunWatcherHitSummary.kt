/*
 * Turns a run's artifact outputs into flat, serializable summaries, one for each watcher result,
 * in input order.
 */
package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName fixes the serialized type name, so renaming or moving the class leaves the output
 * unchanged.
 */
@Serializable
@SerialName("ge.devtool.app.e2ecli.RunWatcherHitSummary")
data class RunWatcherHitSummary(
    val watcherId: String,
    val watcherName: String,
    val seen: String? = null,
    val interruptedCommandId: String? = null,
    val durationMs: Long? = null,
    val hit: Int,
    val capped: Boolean = false,
    val failure: String? = null,
) {
    companion object {
        /**
         * Other artifact kinds are dropped. A failure becomes one string of type and message (type
         * T with message m gives "T: m"), and stays null when absent.
         */
        fun summarize(outputs: List<Artifact>): List<RunWatcherHitSummary> =
            outputs.filterIsInstance<WatcherRunResult>().map { watcher ->
                RunWatcherHitSummary(
                    watcherId = watcher.watcherId,
                    watcherName = watcher.watcherName,
                    seen = watcher.seen,
                    interruptedCommandId = watcher.interruptedCommandId,
                    durationMs = watcher.durationMs,
                    hit = watcher.hit,
                    capped = watcher.capped,
                    failure = watcher.failure?.let { "${it.type}: ${it.message}" }
                )
            }
    }
}
