package app.zephyr

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

// Порог отказов: срабатывает, когда набралось threshold разных упавших ключей,
// а успешных результатов ещё не было.
class FailureThreshold(private val threshold: Int = 3) {
    // Выставляется первым успешным результатом; после этого порог не срабатывает.
    private val stopped = AtomicBoolean(false)
    /**
     * A concurrent set lets results be recorded from several threads, and its size counts distinct
     * keys.
     */
    private val failedKeys: ConcurrentHashMap.KeySetView<MutationKey, Boolean> = ConcurrentHashMap.newKeySet()

    fun recordResult(result: MutationResult) {
        // Учёт идёт по уникальным ключам: повторные падения одного ключа считаются один раз.
        when {
            result.outcome.retryable -> failedKeys += result.mutation.key
            else -> stopped.set(true) // успешный результат отключает порог
        }
    }

    /**
     * After any success this stays false. With threshold 3, failures on keys A, A, B give size 2
     * and false, and a further failure on C gives true.
     */
    fun isThresholdReached(): Boolean = !stopped.get() && failedKeys.size >= threshold
}
