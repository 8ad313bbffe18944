package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A command failed and stopped its flow; [screenshot] is the path of the screen taken then. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.StepErrorEvent")
data class StepErrorEvent(
    val flowId: String,
    val commandId: String,
    val label: String? = null,
    val durationMs: Long? = null,
    val code: String,
    val message: String,
    val screenshot: String? = null,
) : Artifact()
