/*
 * Describes one scenario as ordered source refs plus an optional title, case key, module and
 * watchers; units rebuilds the source list on each read.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/** One scenario: an ordered list of flow steps. Project and bundle ids carry a `flow::` prefix. */
@Serializable
data class FlowMeta(
    val id: String,
    val name: String,
    val refs: List<FlowSourceRef> = emptyList(),
    val title: String? = null,
    val caseKey: String? = null,
    val module: String? = null,
    val watchers: List<Watcher> = emptyList(),
) {
    val units: List<FlowSource>
        get() = refs.map { it.source }
}
