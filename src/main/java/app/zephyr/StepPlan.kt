package app.zephyr

/** How one session of steps is run: its scenario name, the step policy it inherits and whether the app is refreshed first. */
data class StepPlan(
    val name: String? = null,
    val taskKey: TaskKey? = null,
    val refresh: Boolean = false,
)
