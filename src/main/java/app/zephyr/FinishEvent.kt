package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A step's attempts are over: [attemptNumber] of [attemptCount] decided its [status] (0 when it
 * was skipped before any attempt, for [skipReason]); [continueOnFailure] when it failed and the
 * scenario goes on.
 */
@Serializable
@SerialName("ge.devtool.app.e2ecli.FinishEvent")
data class FinishEvent(
    val status: StepStatus,
    val attemptNumber: Int,
    val attemptCount: Int,
    val stepId: String,
    val stepName: String,
    val skipReason: String? = null,
    val continueOnFailure: Boolean = false,
) : Artifact()
