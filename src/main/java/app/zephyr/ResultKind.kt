/*
 * Serializable timing for a unit or a run; every field has a default, so a partial record decodes
 * and an empty one is all zeros.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/** Timing of a unit or of a whole run, split into phases. */
@Serializable
data class ResultKind(
    val name: String? = null,
    val bootMs: Long? = null,
    val preMs: Long = 0,
    val phases: Phases = Phases(),
    val appMs: Long = 0,
    val steps: Int = 0,
    val retries: Int = 0,
    val slowestSteps: List<StepTimingRow> = emptyList(),
) {
    /**
     * Splits the time into setup, device, gate and wait phases, each defaulting to 0.
     */
    @Serializable
    data class Phases(
        val setupMs: Long = 0,
        val deviceMs: Long = 0,
        val gateMs: Long = 0,
        val waitMs: Long = 0,
    )
}
