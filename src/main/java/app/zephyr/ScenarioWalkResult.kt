/*
 * Holds a scenario run's unit outcomes and failed commands.
 */
package app.zephyr

data class ScenarioWalkResult(
    val outcomes: List<UnitOutcome>,
    val failures: List<ScenarioFailure>,
) {
    /**
     * Only PASSED or SKIPPED count as success, and no outcomes also yields true.
     */
    val isSuccessful: Boolean get() = outcomes.all { outcome ->
        outcome.status == StepStatus.PASSED || outcome.status == StepStatus.SKIPPED
    }
}
