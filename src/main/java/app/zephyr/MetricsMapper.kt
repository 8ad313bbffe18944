/*
 * Turns a finished step's metrics into a StepTally; an error event yields an empty one.
 */
package app.zephyr

/** The per-phase times a finished step reported. */
object MetricsMapper {
    fun metricsOf(event: StepFinishedEvent): StepTally = StepTally(timesMs = event.metrics)

    // A failed step reports no phase times.
    fun metricsOf(event: StepErrorEvent): StepTally = StepTally()
}
