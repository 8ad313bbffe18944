package app.zephyr

import kotlinx.serialization.Serializable

/** One resolved device target of a run. [external] marks a physical iOS device. */
@Serializable
data class ArtifactInfo(
    val id: String,
    val kind: DeviceKind,
    val serial: String,
    val udid: String,
    val emulator: Boolean,
    val simulator: Boolean,
    val external: Boolean = false,
    val name: String? = null,
)
