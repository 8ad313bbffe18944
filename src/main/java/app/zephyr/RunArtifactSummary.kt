package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The run.json summary of a finished run. Decoded with unknown keys ignored, so every field past
 * the first ones has a default.
 */
@Serializable
@SerialName("ge.devtool.app.e2ecli.RunArtifactSummary")
data class RunArtifactSummary(
    val runId: String,
    val scheduleMode: String,
    val exitCode: Int,
    val flows: List<RunFlowArtifactSummary> = emptyList(),
    val sessions: List<RunSessionArtifactSummary> = emptyList(),
    val passed: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
    val durationMs: Long? = null,
    val timing: ResultKind? = null,
    val startedAtMs: Long? = null,
    val label: String? = null,
    val inputPath: String? = null,
    val scenarios: List<ScenarioArtifactSummary> = emptyList(),
) {
    companion object {
        fun fromResult(
            suite: FlowSuite,
            units: List<FlowResult2>,
            exitCode: Int,
            durationMs: Long?,
            timing: ResultKind,
        ): RunArtifactSummary = throw NotImplementedError("issue 3: run.json summary of the unit results")
    }
}
