/*
 * Drives string recording for UI mutations on Android only: withRecording deletes any old record
 * through run-as and returns the device wrapped with the flag ds.recordStrings=1, and stringsFor
 * later reads that record back and parses it. iOS yields an unsupported plan; a disabled setting
 * or missing record yields an empty one. Shell failures are logged and treated as no output.
 */
package app.zephyr

import java.util.concurrent.CancellationException

internal class MutationStrings(
    private val mode: DeviceKind,
    private val enabled: Boolean,
    private val log: (String) -> Unit,
    private val sleeper: (Long) -> Unit = Thread::sleep,
) {
    private val isEnabled: Boolean
        get() = enabled && mode == DeviceKind.ANDROID

    /** Clears any stale string record and has the app record its strings. */
    fun withRecording(device: ItemState, packageId: String): ItemState =
        if (!isEnabled) device else {
            // A name without a dot, such as "app", fails the pattern, so the delete is skipped but
            // the flag is still set.
            if (packageId.matches(packagePattern))
                runShell(device, "run-as $packageId rm -f $stringsRecord")
            TaggedTracker(device, mapOf("ds.recordStrings" to "1"))
        }

    fun stringsFor(device: ItemState, packageId: String): MutationPlan = when {
        // Checked before isEnabled, so iOS reports unsupported even when disabled.
        mode == DeviceKind.IOS -> MutationPlan.unsupported()
        !isEnabled -> MutationPlan.none()
        else -> readStringRecord(device, packageId) ?: MutationPlan.none()
    }

    private fun readStringRecord(device: ItemState, packageId: String): StringRecord? {
        if (!packageId.matches(packagePattern)) return null
        // Give the app a moment to write its record before reading it.
        sleeper(500)
        val raw = runShell(device, "run-as $packageId cat $stringsRecord")
        val record = raw?.let(StringRecord::parse)
        if (record == null) log(
            "[mutate] no string record from $packageId (no UI Mutations library in " +
                "this build?): no text breaks"
        )
        return record
    }

    private fun runShell(device: ItemState, command: String): String? = try {
        device.shell(command)
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown rather than logged as a failure.
        throw throwable
    } catch (throwable: RuntimeException) {
        log("[mutate] `$command` failed: ${throwable.message}")
        null
    }

    companion object {
        private const val stringsRecord = "files/ds-mutations/strings.json"

        /** Only package names are passed to run-as. */
        internal val packagePattern = Regex("""[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+""")
    }
}
