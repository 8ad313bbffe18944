/*
 * The outcome values a unit, step or run item carries, serialized by their enum names.
 */
package app.zephyr

import kotlinx.serialization.Serializable

// Outcome of a unit, step or run item; serialized by name in run.json and the event stream.
@Serializable
enum class StepStatus {
    PASSED,
    FAILED,
    SKIPPED,
    BLOCKED,
    CANCELLED,
    ABORTED,
    QUEUED,
}
