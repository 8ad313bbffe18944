package app.zephyr

// Одна упавшая команда unit'а сценария: unit, номер шага (1-based, если найден),
// id команды и сообщение.
data class ScenarioFailure(
    val unitId: String,
    val stepIndex: Int?,
    val commandId: String,
    val message: String,
)
