package app.zephyr

import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.Serializable

/** A device saved in a run preset. */
@Serializable
data class DeviceSpec(
    val name: String,
    val serial: String,
    val platform: DevicePlatform,
)
