package app.zephyr

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Maps and inspects {@code adb reverse} rules by shelling out to {@code adb}.
 */
object AdbReverseForwarder : MockPortForwarder {

    /** Maps device {@code appPort} → host {@code serverPort}, then verifies the mapping is listed. */
    override fun mapPort(serial: String, appPort: Int, serverPort: Int): Result<Unit> = runCatching {
        val out = ShellRunner.run(serial, timeout, "reverse", "tcp:$appPort", "tcp:$serverPort").trim()
        val active = mappedPort(serial, appPort)
        // Succeeds only when the listed port equals serverPort; a missing listing or another port
        // fails, with adb's output or a fallback text as the message.
        check(active == serverPort) { out.ifEmpty { "the mapping isn't listed" } }
    }

    /** The host port that [appPort] is reversed to, parsed from {@code adb reverse --list}. */
    override fun mappedPort(serial: String, appPort: Int): Int? =
        PortListParser.parse(ShellRunner.run(serial, timeout, "reverse", "--list"), appPort)

    /** Removes the reverse mapping for [appPort]. */
    override fun removeMapping(serial: String, appPort: Int) {
        // Neither the output nor the result of the removal is checked.
        ShellRunner.run(serial, timeout, "reverse", "--remove", "tcp:$appPort")
    }

    /** Timeout for each adb call. */
    private val timeout = 10.toDuration(DurationUnit.SECONDS)
}
