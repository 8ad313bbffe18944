/*
 * Matches a preset's targets against connected devices and turns the result into a plan or a
 * failure.
 */
package app.zephyr

/** Matches a run preset's devices against the connected ones. */
object PresetPlanner {
    /**
     * The preset's devices that are connected (same serial and platform), in preset order. A
     * device that isn't connected is left out with a note; with none connected the plan fails.
     */
    fun plan(preset: RunPreset, devices: List<PlatformDevice>): PlanResult {
        // Devices match on the pair of serial and platform, so the same serial on another platform
        // doesn't count.
        val connected = devices.mapTo(HashSet()) { it.serial to it.platform }
        // partition keeps preset order in both lists.
        val (present, absent) = preset.targets.partition { (it.serial to it.platform) in connected }
        if (present.isEmpty()) {
            // A preset with no targets also fails here; its message lists "none".
            val wanted = preset.targets.joinToString(", ") { "${it.name} (${it.serial})" }.ifEmpty { "none" }
            return PlanFailure("None of the devices of preset \"${preset.name}\" is connected: $wanted")
        }
        // Retries and fail-fast are copied from the preset unchanged.
        return PlanSuccess(
            notes = absent.map { "${it.name} (${it.serial}) isn't connected; it is left out" },
            devices = present,
            retries = preset.retries,
            failFast = preset.failFast,
        )
    }
}
