/*
 * Passes at most one value to onCapture: the first value captured in the VALUE state while
 * enabled, which is also kept for capturedValue.
 */
package app.zephyr

import java.util.concurrent.atomic.AtomicReference

/** Passes on only the first value captured while enabled. */
class FirstValueCapture(
    private val enabled: Boolean,
    private val onCapture: (String) -> Unit,
) {
    private val captured = AtomicReference<String?>(null)

    val capturedValue: String? get() = captured.get()

    fun capture(value: String, state: StepState) {
        if (!enabled || state != StepState.VALUE) return
        // When callers race, compareAndSet lets only one win, so onCapture runs once at most and
        // later values, even different ones, are dropped.
        if (captured.compareAndSet(null, value)) onCapture(value)
    }
}
