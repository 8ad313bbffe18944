/*
 * Runs `adb devices` with a ten-second limit and turns its output into the serials of online
 * devices. A failed run raises an IllegalStateException that carries stderr, or the exit code when
 * stderr is blank. Parsing sits in the companion so it works on captured text without a device.
 */
package app.zephyr

import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration.Companion.seconds

/** Lists the Android devices connected to adb. */
class AdbClient {
    /** Serials of the online devices (state `device`), in listing order. */
    fun deviceSerials(): List<String> {
        val result = ProcessRunner.runBlocking(listOf("adb", "devices"), null, 10.seconds)
        check(result.isSuccess) { "`adb devices` failed: ${result.stderr.trim().ifEmpty { "exit ${result.exitCode}" }}" }
        return parseDevices(result.stdout)
    }

    /** The first online device, or null when none is connected. */
    fun defaultSerial(): String? = deviceSerials().firstOrNull()

    /**
     * For example, `emulator-5554\tdevice` yields emulator-5554, while `R58M\tunauthorized` and a
     * `* daemon started *` line yield nothing.
     */
    companion object {
        /**
         * Parses `adb devices` output: a header line, then `<serial>\t<state>` per device. Daemon
         * notices (`* daemon ... *`) and offline or unauthorized devices are skipped.
         */
        fun parseDevices(output: String): List<String> =
            output.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("*") && !it.startsWith("List of devices") }
                .map { it.split(Regex("\\s+")) }
                .filter { it.size >= 2 && it[1] == "device" }
                .map { it[0] }
                .toList()
    }
}
