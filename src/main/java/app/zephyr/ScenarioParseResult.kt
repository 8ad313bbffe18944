/*
 * Turns a watcher flow's id, name and built steps into a Parsed scenario or a Rejected reason. The
 * companion's parse is the only check, and it requires at least one step.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

/** A watcher flow's built steps, accepted as a [ResolvedScenario] or rejected with a reason. */
sealed class ScenarioParseResult {
    data class Parsed(val scenario: ResolvedScenario) : ScenarioParseResult()

    /**
     * The reason names both the flow and its id, e.g. flow "Login" (f1) has no steps.
     */
    data class Rejected(val reason: String) : ScenarioParseResult()

    companion object {
        /** A flow without steps has nothing to watch for, so it is rejected. */
        fun parse(id: String, name: String, steps: List<E2eCommand>): ScenarioParseResult =
            if (steps.isEmpty()) Rejected("flow \"$name\" ($id) has no steps")
            else Parsed(ResolvedScenario(name = name, steps = steps))
    }
}
