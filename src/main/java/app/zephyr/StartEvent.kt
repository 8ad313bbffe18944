package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Attempt [attempt] of [maxAttempts] of a step starts, after the previous one ended with [outcome]. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.StartEvent")
data class StartEvent(
    val attempt: Int,
    val maxAttempts: Int,
    val stepName: String,
    val outcome: StepStatus,
) : Artifact()
