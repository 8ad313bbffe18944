package app.zephyr

// Действие шага: вид, селектор и цель.
data class StepAction(
    val kind: Verdict,
    val selector: Page? = null,
    // Цель для drag; пусто для остальных команд.
    val target: Page? = null,
)
