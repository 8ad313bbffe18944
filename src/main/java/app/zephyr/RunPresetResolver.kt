/*
 * Turns a named run preset from the project into the devices, mode, retries and fail-fast flag for
 * a run, and prints the plan it chose.
 */
package app.zephyr

import ge.devtool.app.model.DevicePlatform

object RunPresetResolver {

    fun resolve(
        name: String,
        project: ArchiveContents,
        deviceSource: (Set<DevicePlatform>) -> List<PlatformDevice>,
        options: CliOptions,
    ): PresetTarget {
        // An unknown name lists the known presets, or "none" when the project has none.
        val preset = project.presets.firstOrNull { it.name == name } ?: run {
            val known = project.presets.joinToString(", ") { it.name }.ifEmpty { "none" }
            throw CliArgumentException("No run preset named \"$name\" in the project. Known: $known")
        }
        // Manual presets are refused, because this resolver does not choose their device
        // assignment.
        if (preset.mode == DeviceMode.MANUAL) throw CliArgumentException(
            "Preset \"$name\" is Manual: which device runs what is picked in Dev Scenario. " +
                "Use a Same or Balanced preset here.",
        )
        // Only devices for the preset's own platforms are requested from deviceSource.
        val platforms = HashSet(preset.targets.map { it.platform })
        val plan = PresetPlanner.plan(preset, deviceSource(platforms))
        return when (plan) {
            is PlanSuccess -> {
                plan.notes.forEach { options.printRedacted("[preset] $it") }
                options.printRedacted(
                    "[preset] $name · ${preset.mode.name.lowercase()} on " +
                        "${plan.devices.joinToString { it.name }}" +
                        plan.describeFlags(),
                )
                PresetTarget(plan.devices, preset.mode, plan.retries, plan.failFast)
            }
            is PlanFailure -> throw IllegalArgumentException(plan.reason)
        }
    }

    /**
     * Builds the summary suffix. For example, retries 2 with fail-fast gives " · retries 2 ·
     * fail-fast", while zero retries without fail-fast gives an empty string.
     */
    private fun PlanSuccess.describeFlags() =
        buildString {
            if (retries > 0) append(" · retries $retries")
            if (failFast) append(" · fail-fast")
        }
}
