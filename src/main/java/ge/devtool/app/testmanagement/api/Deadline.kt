/*
 * Deadline.start fixes the end time once, as now plus the budget. remainingMs and check read the
 * clock again on every call, so callers call check before each request.
 */
package ge.devtool.app.testmanagement.api

/**
 * A time budget that all calls of one client share.
 */
class Deadline private constructor(private val timing: Timing, private val endMs: Long) {

    /** Milliseconds left, never negative. */
    fun remainingMs(): Long = (endMs - timing.nowMs()).coerceAtLeast(0L)

    /** Throws [TmsFailure.TimedOut] when the budget is spent. */
    fun check() {
        if (remainingMs() == 0L) throw TmsFailure.TimedOut("the test management server took too long; stopped")
    }

    companion object {
        /**
         * A budget of zero or less puts the end at or before now, so the first check throws
         * TimedOut.
         */
        fun start(timing: Timing, budgetMs: Long): Deadline = Deadline(timing, timing.nowMs() + budgetMs)
    }
}
