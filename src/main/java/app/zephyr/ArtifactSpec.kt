/*
 * Flattens a chain to its flow units in event order, going through nested chains via
 * ArtifactEvent.sources.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/** A chain: a named list of events, each a scenario or a nested chain. */
@Serializable
data class ArtifactSpec(
    val name: String,
    val events: List<ArtifactEvent> = emptyList(),
) {
    val units: List<FlowSource>
        get() = events.flatMap { it.sources }
}
