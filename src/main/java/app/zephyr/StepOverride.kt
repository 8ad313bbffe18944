package app.zephyr

/** Why a step is not run (for example a failed earlier step); shown as its skip reason. */
data class StepOverride(val reason: String)
