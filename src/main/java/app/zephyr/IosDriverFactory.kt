/*
 * Picks one of four iOS driver constructors from two choices: a physical device or a simulator,
 * and whether the backend is IN_APP_SDK. The timeout, screenshot directory and artifact prefix are
 * worked out once and passed to whichever constructor is chosen. Only IN_APP_SDK drivers also get
 * the hint and a log function that writes to the sink.
 */
package app.zephyr

/**
 * Creates iOS drivers for physical devices and for simulators; without a
 * serial, the booted simulator is targeted.
 */
class IosDriverFactory(
    private val backend: IosDriverMode,
    private val hint: DriverCheckHint,
    private val sink: (String) -> Unit,
) {
    fun createDriver(serial: String?, target: LocalScreenshotTarget?, physical: Boolean, timeoutMs: Long?): ItemState {
        // Only a null timeout becomes 5,000 ms; zero or negative values pass through unchanged.
        val waitTimeoutMs = timeoutMs ?: 5_000L
        val screenshotDirectory = target?.directory
        val artifactPrefix = target?.artifactPrefix
        fun log(message: String) = sink("[ios driver] $message")
        if (physical) {
            // A null, empty or whitespace-only serial throws IllegalArgumentException with the
            // message below, before any driver is built.
            val udid = requireNotNull(serial?.takeIf { !it.isBlank() }) {
                "Physical iOS runs require an explicit --device <UDID>."
            }
            // Only the IN_APP_SDK backend receives the prefixed log and the hint.
            return if (backend == IosDriverMode.IN_APP_SDK) {
                IosDriver.physicalDriver(udid, screenshotDirectory, waitTimeoutMs, artifactPrefix = artifactPrefix, log = ::log, hint = hint)
            } else {
                IosDriver.create(
                    udid,
                    screenshotDirectory,
                    waitTimeoutMs,
                    artifactPrefix = artifactPrefix,
                )
            }
        }
        // Only null maps to "booted"; a blank serial on the simulator path is passed on as it is.
        val targetDevice = serial ?: "booted"
        return if (backend == IosDriverMode.IN_APP_SDK) {
            IosDriver.bootedDriver(targetDevice, screenshotDirectory, waitTimeoutMs, artifactPrefix = artifactPrefix, log = ::log, hint = hint)
        } else {
            IosDriver.createBooted(
                targetDevice,
                screenshotDirectory,
                waitTimeoutMs,
                artifactPrefix = artifactPrefix,
            )
        }
    }
}
