package app.zephyr

/** Plans sessions of steps and names each flow a session runs. */
object StepPlanner {
    fun plan(name: String? = null, taskKey: TaskKey? = null, refresh: Boolean = false): StepPlan =
        StepPlan(name, taskKey, refresh)

    /** The flow name handed to the session factory for the step at [index] of a session. */
    fun describe(path: String, key: TaskKey, index: Int, same: Boolean, plan: StepPlan): String =
        throw NotImplementedError("issue 3: flow names of planned steps")
}
