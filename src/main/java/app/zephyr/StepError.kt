package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The error a step or watcher ended with: its kind, e.g. "Timeout", and its message. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.StepError")
data class StepError(
    val type: String,
    val message: String,
)
