/*
 * Returns a copy of CliOptions aimed at a fixed device list, taking serials, shard mode, platform
 * and retry policy from this preset.
 */
package app.zephyr

import ge.devtool.app.model.DevicePlatform

data class PresetTarget(
    private val devices: List<DeviceSpec>,
    private val mode: DeviceMode,
    private val retries: Int,
    private val failFast: Boolean,
) {
    fun applyTo(options: CliOptions): CliOptions = options.copy(
        deviceSerial = null,
        deviceSerials = devices.map { it.serial },
        shardMode = CliShardMode(if (mode == DeviceMode.SPLIT) RunScope.SPLIT else RunScope.ALL, devices.size),
        platform = when {
            // More than one distinct platform gives BOTH, and an empty device list falls through
            // to ANDROID.
            devices.mapTo(mutableSetOf()) { it.platform }.size > 1
                -> Platform.BOTH
            devices.any { it.platform == DevicePlatform.IOS } -> Platform.IOS
            else -> Platform.ANDROID
        },
        suite = options.suite.withRetryPolicy(retries = retries, failFast = failFast),
    )
}
