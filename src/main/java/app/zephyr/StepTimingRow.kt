package app.zephyr

/**
 * Timing of one step within a unit; failed is false unless set.
 */
internal data class StepTimingRow(val unitName: String, val label: String, val durationMs: Long, val timing: StepTally, val failed: Boolean = false)
