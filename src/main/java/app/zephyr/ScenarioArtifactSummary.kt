/*
 * Holds one serializable summary of a scenario run: its case status, timing, attempt count, error
 * text, and the device, platform and chain it ran on.
 */
package app.zephyr

import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.Serializable

/**
 * Only name and status have no default, so decoded input may omit every other field, which then
 * takes its default, such as 0 for durationMs and 1 for attempts.
 */
@Serializable
data class ScenarioArtifactSummary(
    val name: String,
    val scenarioId: String? = null,
    val externalKey: String? = null,
    val moduleName: String? = null,
    val status: CaseStatus,
    val startedAtMs: Long? = null,
    val durationMs: Long = 0,
    val attempts: Int = 1,
    val error: String? = null,
    val deviceSerial: String? = null,
    val deviceName: String? = null,
    val platform: DevicePlatform? = null,
    val chainName: String? = null,
)
