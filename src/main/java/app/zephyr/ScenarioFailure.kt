package app.zephyr

// One failed command of a scenario's unit: the unit, the step number (1-based, when found),
// the command id and the message.
data class ScenarioFailure(
    val unitId: String,
    val stepIndex: Int?,
    val commandId: String,
    val message: String,
)
