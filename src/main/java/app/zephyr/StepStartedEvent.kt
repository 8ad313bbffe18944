/*
 * A serialized event announcing that a step starts; its nested Step carries only the step's id and
 * title.
 */
package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A step (a flow, scenario unit or chain link) starts; the same step id keeps one position. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.StepStartedEvent")
data class StepStartedEvent(
    val step: Step,
) : Artifact() {
    @Serializable
    data class Step(
        val id: String,
        val title: String,
    )
}
