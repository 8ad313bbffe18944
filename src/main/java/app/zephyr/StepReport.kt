package app.zephyr

/** End of one item: its state, the attempts it took out of its maximum, and whether the run continued past a failure. */
data class StepReport(
    val state: StepState,
    val attempts: Int,
    val maxAttempts: Int,
    val continued: Boolean = false,
)
