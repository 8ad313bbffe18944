package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * What a push did (zephyr-push.json). [notLinkedCount] counts scenarios with no case key and [notRunCount] skipped
 * ones; neither has a row. [fatalError] is set when the push stopped early, e.g. on a refused token.
 */
@Serializable
data class PushReport(
    val runId: String,
    val sent: Int = 0,
    val errors: Int = 0,
    val notLinkedCount: Int = 0,
    val notRunCount: Int = 0,
    val cycles: List<PushCycle> = emptyList(),
    val rows: List<PushRow> = emptyList(),
    val fatalError: String? = null,
)
