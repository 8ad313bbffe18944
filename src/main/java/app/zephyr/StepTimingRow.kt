/*
 * Serializable timing record for one step, not failed by default.
 */
package app.zephyr

import kotlinx.serialization.Serializable

@Serializable
data class StepTimingRow(val unitName: String, val label: String, val durationMs: Long, val timing: StepTally, val failed: Boolean = false)
