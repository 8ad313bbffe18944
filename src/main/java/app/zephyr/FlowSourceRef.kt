package app.zephyr

import kotlinx.serialization.Serializable

/** One step of a scenario: a flow plus its task key. */
@Serializable
data class FlowSourceRef(
    val source: FlowSource,
    val key: TaskKey = TaskKey(),
)
