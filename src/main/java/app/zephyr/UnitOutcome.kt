/*
 * Result of one unit: status, attempts against the maximum, skip reason, execution.
 */
package app.zephyr

data class UnitOutcome(
    val unit: FlowSource,
    val status: StepStatus,
    val attempts: Int,
    val maxAttempts: Int,
    val skipReason: StepOverride? = null,
    val continued: Boolean = false,
    val executed: UnitRunResult? = null
)
