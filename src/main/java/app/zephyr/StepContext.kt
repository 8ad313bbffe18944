package app.zephyr

/** The watchers resolved for one flow and device, with the tally their runs count against. */
data class StepContext(
    val watchers: List<ResolvedScenario>,
    val tally: Tally,
)
