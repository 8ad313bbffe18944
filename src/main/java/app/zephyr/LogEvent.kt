package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A log line written by a flow. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.LogEvent")
data class LogEvent(
    val message: String,
) : Artifact()
