package app.zephyr

/** The outcome of one flow run: its status and every event it emitted, in order. */
data class ExecutionResult(
    val status: StepStatus,
    val events: List<Artifact>,
)
