package app.zephyr

/** One unit's execution result. */
data class FlowResult2(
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
) {
    val name: String get() = label ?: unitId
}
