/*
 * Names the four ways a step, session or item can end.
 */
package app.zephyr

// How a step, session or item ended, as the step executor reports it.
enum class StepState {
    CONTINUE,
    STOPPED,
    SUCCEEDED,
    VALUE,
}
