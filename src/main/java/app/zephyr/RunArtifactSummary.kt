/*
 * Serializable run summary that fromResult builds from a suite and its unit results: one flow
 * entry per unit, one session entry per suite item, and counts per status. fromResult leaves
 * startedAtMs, label, inputPath and scenarios at their defaults.
 */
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
        /**
         * Each status count is a separate pass over units; a unit whose status is none of PASSED,
         * FAILED or SKIPPED appears in flows but in no count. Sessions come from the suite's
         * items, not from the units, so an item on which nothing ran is still listed, with a null
         * serial when it has no device. The mode is stored by its enum name, and flows keep the
         * order of units.
         */
        fun fromResult(
            suite: FlowSuite,
            units: List<UnitRunResult>,
            exitCode: Int,
            durationMs: Long?,
            timing: ResultKind,
        ): RunArtifactSummary = RunArtifactSummary(
            runId = suite.runId,
            scheduleMode = suite.mode.name,
            exitCode = exitCode,
            flows = units.map(::flowOf),
            sessions = suite.items.map { RunSessionArtifactSummary(it.id, it.device?.serial) },
            passed = units.count { it.status == StepStatus.PASSED },
            failed = units.count { it.status == StepStatus.FAILED },
            skipped = units.count { it.status == StepStatus.SKIPPED },
            durationMs = durationMs,
            timing = timing,
        )

        // A unit that ran on no session (none was opened) is listed under an empty session id.
        private fun flowOf(unit: UnitRunResult) = RunFlowArtifactSummary(
            flowId = unit.unitId,
            flowName = unit.name,
            sourcePath = unit.origin,
            sessionId = unit.sessionId.orEmpty(),
            deviceSerial = unit.deviceSerial,
            status = unit.status,
            externalKey = unit.externalKey,
            warnings = unit.warnings,
            watcherHits = unit.watcherHits,
            durationMs = unit.duration,
            timing = unit.timing,
            scenarioName = unit.scenarioName,
            attempts = unit.attempts,
            maxAttempts = unit.maxAttempts,
            skipReason = unit.skipReason,
            continuedAfterFailure = unit.continued,
            itemAttempts = unit.itemAttempts,
            itemMaxAttempts = unit.itemMaxAttempts,
            startedAtMs = unit.startedAt,
            error = unit.error,
        )
    }
}
