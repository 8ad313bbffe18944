/*
 * Builds StepPlan values and derives the name under which a session reports each step, using only
 * the file path and the plan's name.
 */
package app.zephyr

/** Plans sessions of steps and names each flow a session runs. */
object StepPlanner {
    fun plan(name: String? = null, taskKey: TaskKey? = null, refresh: Boolean = false): StepPlan =
        StepPlan(name, taskKey, refresh)

    /**
     * The flow name handed to the session factory for the step at [index] of a session: the file
     * name of [path] without its `.ds` extension, after the session's scenario name when it has one
     * (e.g. "Sign in › login"). The key, the position and a repeat don't change the name, so every
     * attempt of a step reports under one name.
     */
    @Suppress("UNUSED_PARAMETER")
    fun describe(path: String, key: TaskKey, index: Int, same: Boolean, plan: StepPlan): String {
        // Both '/' and '!' split off the last segment, e.g. "bundle.jar!login.ds" gives
        // "login.ds".
        val file = path.substringAfterLast('/').substringAfterLast('!')
        // The extension is dropped only from a longer name, so a file named just ".ds" keeps its
        // whole name.
        val base = if (file.length > 3 && file.endsWith(".ds", ignoreCase = true)) file.dropLast(3) else file
        // A blank plan name, or one equal to the base, is left out, so plan "login" with file
        // "login.ds" gives just "login".
        return listOfNotNull(plan.name?.takeIf { it.isNotBlank() && it != base }, base).joinToString(" › ")
    }
}
