package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * One linked case of a push: sent (with [executionKey]), skipped for [skipped], or failed with [error].
 */
@Serializable
data class PushRow(
    val caseKey: String,
    val scenarioName: String,
    val statusName: String? = null,
    val cycleKey: String? = null,
    val executionKey: String? = null,
    val skipped: SkipReason? = null,
    val error: String? = null,
)
