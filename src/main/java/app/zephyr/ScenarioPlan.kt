package app.zephyr

import kotlinx.serialization.Serializable

/** A regression bundle's bundle.json: the runs it executes. */
@Serializable
data class ScenarioPlan(
    val schemaVersion: Int,
    val runs: List<FlowNode> = emptyList(),
)
