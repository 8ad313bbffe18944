package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A command finished. With [error] set it failed but the flow continues; [metrics] holds its
 * timings in ms (e.g. "wastedWaitMs") and [waitNames] the waits that spent them.
 */
@Serializable
@SerialName("ge.devtool.app.e2ecli.StepFinishedEvent")
data class StepFinishedEvent(
    val flowId: String,
    val commandId: String,
    val label: String? = null,
    val sourceText: String? = null,
    val durationMs: Long? = null,
    val error: StepError? = null,
    val metrics: Map<String, Long> = emptyMap(),
    val waitNames: List<String> = emptyList(),
) : Artifact()
