package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One device session of the run, sent once per suite item before any step runs. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.SessionEvent")
data class SessionEvent(
    val runId: String,
    val emittedAt: Long? = null,
    val item: FlowItem,
) : Artifact()
