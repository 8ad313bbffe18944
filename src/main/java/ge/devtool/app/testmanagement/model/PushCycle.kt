package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/** A cycle a push used, for one project. */
@Serializable
data class PushCycle(
    val projectKey: String,
    val cycleKey: String,
)
