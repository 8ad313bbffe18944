package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** The platform of a device in the project model, presets and reports. */
@Serializable
enum class DevicePlatform { ANDROID, IOS }
