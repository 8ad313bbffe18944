package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/** A cycle a push used, for one project (and module, when cycles are split by module). */
@Serializable
data class PushCycle(
    val projectKey: String,
    val cycleKey: String,
    val name: String? = null,
    val module: String? = null,
    val created: Boolean = false,
)
