/*
 * Drives a list of items through a StepObserver, which does the actual work. The executor only
 * decides how often each item is tried, when to pause and whether the run goes on. For each item
 * it asks taskKeyOf for the retry and continue policy, calls onStart and awaitResult per attempt,
 * and reports with onComplete. Once an item stops the run, every later item gets only onSkipped.
 * cancelCheck is polled before each item, after each failed attempt and when an item ends.
 */
package app.zephyr

/** Runs a list of items in order with retries and continue-on-failure, reporting to a [StepObserver]. */
class StepExecutor<T>(
    private val items: List<T>,
    private val taskKeyOf: (Int, T) -> TaskKey,
    private val nameOf: (T) -> String,
    private val cancelCheck: () -> Boolean,
) {
    /**
     * Each item gets up to its key's attempts; a pause lies between attempts. A failed item whose
     * key continues on failure lets the next item run, any other failure (or a cancel) stops the
     * run and the items after it are reported through [StepObserver.onSkipped] with the reason.
     * The result is SUCCEEDED when every item passed, CONTINUE when only continued failures
     * occurred, STOPPED otherwise, and null for an empty list.
     */
    suspend fun execute(observer: StepObserver<T>): StepResult {
        var overall: StepState? = null
        var stopReason: String? = null
        for ((index, item) in items.withIndex()) {
            // A cancel only takes effect between items or attempts; once stopReason is set it is
            // never cleared, so every later item is skipped with it.
            if (stopReason == null && cancelCheck()) stopReason = "run cancelled"
            stopReason?.let { reason ->
                observer.onSkipped(index, item, StepOverride(reason))
                continue
            }
            val key = taskKeyOf(index, item)
            // A key asking for zero or fewer attempts still gets one.
            val maxAttempts = key.maxAttempts.coerceAtLeast(1)
            var attempt = 0
            var passed = false
            while (attempt < maxAttempts) {
                attempt++
                // `same` marks a repeat of the item just tried.
                observer.onStart(index, item, attempt > 1, attempt)
                passed = observer.awaitResult(index, item, attempt, maxAttempts)
                // A cancel during retries ends the attempts at once, without the pause.
                if (passed || cancelCheck()) break
                if (attempt < maxAttempts) observer.pause(RETRY_PAUSE_MS)
            }
            // A cancel turns even a continue-on-failure item into STOPPED.
            val continued = !passed && key.continueOnFailure && !cancelCheck()
            val state = when {
                passed -> StepState.SUCCEEDED
                continued -> StepState.CONTINUE
                else -> StepState.STOPPED
            }
            observer.onComplete(index, item, StepReport(state, attempt, maxAttempts, continued))
            // STOPPED overrides everything and CONTINUE sticks once seen, e.g. SUCCEEDED,
            // CONTINUE, SUCCEEDED gives CONTINUE; skipped items never change it.
            overall = when {
                state == StepState.STOPPED -> StepState.STOPPED
                state == StepState.CONTINUE || overall == StepState.CONTINUE -> StepState.CONTINUE
                else -> StepState.SUCCEEDED
            }
            if (state == StepState.STOPPED) {
                // The skip reason names the failed item, e.g. "login failed", unless a cancel
                // caused the stop.
                stopReason = if (cancelCheck()) "run cancelled" else "${nameOf(item)} failed"
            }
        }
        return StepResult(overall)
    }

    companion object {
        /** Pause between two attempts of one item. */
        const val RETRY_PAUSE_MS = 500L

        /** The number of attempts a step with this key gets. */
        fun attemptsOf(key: TaskKey): Int = key.maxAttempts
    }
}
