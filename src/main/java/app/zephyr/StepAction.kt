package app.zephyr

// A step's action: its kind, selector and target.
data class StepAction(
    val kind: Verdict,
    val selector: Page? = null,
    // The target of a drag; empty for every other command.
    val target: Page? = null,
)
