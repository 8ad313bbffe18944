/*
 * Holds one unit's execution outcome for reporting. Its only behaviour is name, which prefers the
 * label and falls back to the unit id.
 */
package app.zephyr

/**
 * One unit's execution result: its status, where and when it ran, its attempts (the step's own and,
 * with --retries, the item's), and what run.json reports of it.
 */
data class UnitRunResult(
    val unitId: String,
    val status: StepStatus,
    val label: String? = null,
    val origin: String? = null,
    val slicePath: String? = null,
    val sandboxKey: String? = null,
    val startedAt: Long? = null,
    val duration: Long? = null,
    val attempts: Int = 1,
    val error: String? = null,
    val deviceName: String? = null,
    val sessionId: String? = null,
    val deviceSerial: String? = null,
    val maxAttempts: Int = 1,
    val itemAttempts: Int = 1,
    val itemMaxAttempts: Int = 1,
    val skipReason: String? = null,
    val continued: Boolean = false,
    val externalKey: String? = null,
    val scenarioName: String? = null,
    val warnings: List<RunWarningArtifactSummary> = emptyList(),
    val watcherHits: List<RunWatcherHitSummary> = emptyList(),
    val timing: ResultKind? = null,
) {
    /**
     * Computed on each access, so a copy with a new label also has a new name.
     */
    val name: String get() = label ?: unitId
}
