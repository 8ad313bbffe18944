package ge.devtool.app.model

/**
 * One scenario result, ready to be pushed. [externalId] is the linked case key
 * (null when the scenario is not linked); [platform] is the platform of the device it ran on.
 */
data class CaseOutcome(
    val scenarioId: String,
    val scenarioName: String,
    val externalId: String?,
    val module: String?,
    val status: CaseStatus,
    val startedAtMs: Long,
    val durationMs: Long,
    val attempts: Int,
    val error: String?,
    val deviceName: String?,
    val platform: DevicePlatform?,
)
