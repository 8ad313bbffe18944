package app.zephyr

import ge.devtool.app.testmanagement.model.CycleOverride

/**
 * CLI-facing `zephyr` options.
 */
data class ZephyrCliOptions(
    /** Push this run's result to the configured test management system (`--zephyr`). Default is off. */
    val report: Boolean = false,
    val cycles: List<String> = emptyList(),
    val cycleName: String? = null,
    val dryRun: Boolean = false,
    val strict: Boolean = false,
) {
    /**
     * Parses the raw cycle strings. A bad value throws here, before anything else reads the
     * options.
     */
    fun toCycleOverride(): CycleOverride? = CycleOverrideParser.parseCycleOverride(cycles)
}
