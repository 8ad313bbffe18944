package app.zephyr

import java.io.File

/**
 * Creates iOS drivers: WDA ([create], [createBooted]) or the in-app SDK bridge ([physicalDriver],
 * [bootedDriver]) on a physical device (by UDID) or a simulator (`booted` is the booted one).
 */
internal object IosDriver {
    fun physicalDriver(
        udid: String,
        screenshotDirectory: File?,
        waitTimeoutMs: Long,
        artifactPrefix: String?,
        log: (String) -> Unit,
        hint: DriverCheckHint,
    ): ItemState = throw NotImplementedError("issue 5: in-app SDK driver on iOS device $udid")

    fun create(udid: String, screenshotDirectory: File?, waitTimeoutMs: Long, artifactPrefix: String?): ItemState =
        throw NotImplementedError("issue 5: WDA driver on iOS device $udid")

    fun bootedDriver(
        device: String,
        screenshotDirectory: File?,
        waitTimeoutMs: Long,
        artifactPrefix: String?,
        log: (String) -> Unit,
        hint: DriverCheckHint,
    ): ItemState = throw NotImplementedError("issue 5: in-app SDK driver on iOS simulator $device")

    fun createBooted(device: String, screenshotDirectory: File?, waitTimeoutMs: Long, artifactPrefix: String?): ItemState =
        throw NotImplementedError("issue 5: WDA driver on iOS simulator $device")
}
