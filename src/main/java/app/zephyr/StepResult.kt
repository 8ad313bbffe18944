package app.zephyr

/** End of a step executor run; null state when no item ran. */
data class StepResult(val state: StepState?)
