package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Opens a run: how its suite is scheduled, how many flows run in all and over how many sessions. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.RunStartEvent")
data class RunStartEvent(
    val runId: String,
    val emittedAt: Long? = null,
    val schedule: FlowOptions,
    val flowCount: Int,
    val sessionCount: Int,
) : Artifact()
