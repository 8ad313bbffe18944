package app.zephyr

import kotlinx.serialization.Serializable

/** One entry of a chain: a scenario ([meta]) or a nested chain ([artifact]). */
@Serializable
data class ArtifactEvent(
    val meta: FlowMeta? = null,
    val artifact: ArtifactSpec? = null,
    val taskKey: TaskKey = TaskKey(),
    val path: String,
) {
    /** The entry's flow units in order, nested chains included. */
    val sources: List<FlowSource>
        get() = meta?.units.orEmpty() + artifact?.units.orEmpty()
}
