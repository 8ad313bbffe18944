/*
 * Timing summary row for one unit, keyed by index and status.
 */
package app.zephyr

data class UnitTimingRow(val index: Int, val unitName: String, val status: StepStatus, val timing: ResultKind)
