package app.zephyr

import kotlinx.serialization.Serializable

/** A watcher: a flow run alongside the steps, with an optional label for its hits. */
@Serializable
data class Watcher(
    val source: FlowSource,
    val label: String? = null,
)
