package ge.devtool.app.testmanagement.model

import ge.devtool.app.model.CaseOutcome

/**
 * A finished run as handed to the pusher: its case outcomes plus what cycle names and comments draw on.
 */
data class PushRun(
    val runId: String,
    val label: String,
    val source: RunSource,
    val caseOutcomes: List<CaseOutcome>,
    val override: CycleOverride?,
    val branch: String?,
    val commit: String?,
)
