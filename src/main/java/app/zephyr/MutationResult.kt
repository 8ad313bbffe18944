/*
 * Pairs a break with its outcome and sums the outcome up as a verdict for scoring.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/**
 * One break and its outcome. [verdict] sums the outcome up; it is derived in the constructor, so
 * a copy with another outcome gets its own verdict.
 */
@Serializable
data class MutationResult(
    val mutation: Mutation,
    val outcome: ResultDetail,
) {
    /**
     * The order of the checks matters. Retryable is tested first, so an unconfirmed break counts
     * as NOT_APPLIED even if the flow passed. Any remaining failure, including one with a command,
     * counts as CAUGHT.
     */
    val verdict: BreakVerdict = when {
        outcome.retryable -> BreakVerdict.NOT_APPLIED
        outcome.passed -> BreakVerdict.MISSED
        // A failure with no command is a launch failure: the flow never ran.
        outcome.command == null && outcome.error != null -> BreakVerdict.ERROR
        else -> BreakVerdict.CAUGHT
    }
}

/**
 * CAUGHT: the flow failed under the break. MISSED: it still passed. NOT_APPLIED: the app did not
 * confirm the break. ERROR: the app could not be launched for it. Only caught and missed breaks
 * are scored.
 */
enum class BreakVerdict { CAUGHT, MISSED, NOT_APPLIED, ERROR }

/** Returns [detail] marked retryable when [applied] is `false`, else [detail] unchanged. */
fun markRetryable(detail: ResultDetail, applied: Boolean?): ResultDetail =
    if (applied == false) detail.copy(retryable = true) else detail
