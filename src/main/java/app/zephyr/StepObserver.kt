/*
 * Callbacks the step executor makes per item, in this order: onStart and awaitResult for each
 * attempt, pause between failed ones, then onComplete; a skipped item gets only onSkipped.
 */
package app.zephyr

/** Receives the step executor's callbacks for each item of type [T]. */
interface StepObserver<T> {
    suspend fun onSkipped(index: Int, item: T, override: StepOverride?)

    suspend fun onStart(index: Int, item: T, same: Boolean, attempt: Int)

    /** Runs one attempt; true when it succeeded. */
    suspend fun awaitResult(index: Int, item: T, attempt: Int, maxAttempts: Int): Boolean

    suspend fun pause(durationMillis: Long)

    suspend fun onComplete(index: Int, item: T, result: StepReport)
}
