/*
 * Holds a serializable summary of one flow run: the flow, session and device it ran on, its final
 * status, and optional warnings, watcher hits, timing, attempt counts and error text.
 */
package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name replaces the Kotlin class name in the descriptor, so moving or renaming
 * this class keeps encoded data readable while the annotation stays unchanged.
 */
@Serializable
@SerialName("ge.devtool.app.e2ecli.RunFlowArtifactSummary")
data class RunFlowArtifactSummary(
    val flowId: String,
    val flowName: String,
    val sourcePath: String?,
    val sessionId: String,
    val deviceSerial: String?,
    val status: StepStatus,
    // Fields from here on are optional when decoding and fall back to their defaults.
    val externalKey: String? = null,
    val warnings: List<RunWarningArtifactSummary> = emptyList(),
    val watcherHits: List<RunWatcherHitSummary> = emptyList(),
    val durationMs: Long? = null,
    val timing: ResultKind? = null,
    val scenarioName: String? = null,
    val attempts: Int = 1,
    val maxAttempts: Int = 1,
    val skipReason: String? = null,
    val continuedAfterFailure: Boolean = false,
    val itemAttempts: Int = 1,
    val itemMaxAttempts: Int = 1,
    val startedAtMs: Long? = null,
    val error: String? = null
)
