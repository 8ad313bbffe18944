package app.zephyr

import kotlinx.serialization.Serializable

/** One device session of a suite: its id and name, platform, the device it runs on if known, its slice of the suite and its app sandbox key. */
@Serializable
data class FlowItem(
    val id: String,
    val name: String,
    val kind: DeviceKind,
    val device: ArtifactInfo? = null,
    val slicePath: String? = null,
    val sandboxKey: String? = null,
)
