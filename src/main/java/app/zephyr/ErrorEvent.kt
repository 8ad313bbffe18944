package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A step (flow, unit or chain link) ended with [status]; [timing] splits its time into phases. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.ErrorEvent")
data class ErrorEvent(
    val status: StepStatus,
    val durationMs: Long? = null,
    val name: String? = null,
    val timing: ResultKind? = null,
) : Artifact()
