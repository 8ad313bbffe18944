package app.zephyr

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

// Failure threshold: trips once threshold distinct failed keys have been counted
// and no successful result has come yet.
class FailureThreshold(private val threshold: Int = 3) {
    // Set by the first successful result; after that the threshold never trips.
    private val stopped = AtomicBoolean(false)
    /**
     * A concurrent set lets results be recorded from several threads, and its size counts distinct
     * keys.
     */
    private val failedKeys: ConcurrentHashMap.KeySetView<MutationKey, Boolean> = ConcurrentHashMap.newKeySet()

    fun recordResult(result: MutationResult) {
        // Keys are counted once each: repeated failures of one key count as one.
        when {
            result.outcome.retryable -> failedKeys += result.mutation.key
            else -> stopped.set(true) // a successful result disables the threshold
        }
    }

    /**
     * After any success this stays false. With threshold 3, failures on keys A, A, B give size 2
     * and false, and a further failure on C gives true.
     */
    fun isThresholdReached(): Boolean = !stopped.get() && failedKeys.size >= threshold
}
