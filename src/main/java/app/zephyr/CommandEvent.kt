package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A command of a flow starts. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.CommandEvent")
data class CommandEvent(
    val flowId: String,
    val commandId: String,
    val label: String,
) : Artifact()
