package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A watcher ran: its [label], what set it off ([seen]), the command it interrupted, how many times it
 * has run ([hit]) out of its cap ([total], 0 for none), and whether it reached the cap and is no
 * longer watched ([capped]).
 */
@Serializable
@SerialName("ge.devtool.app.e2ecli.WatcherRunResult")
data class WatcherRunResult(
    val watcherId: String,
    val watcherName: String,
    val label: String? = null,
    val seen: String? = null,
    val interruptedCommandId: String? = null,
    val durationMs: Long? = null,
    val hit: Int,
    val capped: Boolean = false,
    val failure: StepError? = null,
    val total: Int = 0,
) : Artifact()
