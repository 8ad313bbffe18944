package app.zephyr

import ge.devtool.app.model.DevicePlatform

/** A connected device (Android serial or booted simulator UDID) and its platform. */
data class PlatformDevice(val serial: String, val platform: DevicePlatform)
