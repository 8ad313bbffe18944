package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Closes a run: its unit counts and the exit code the process ends with. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.RunSummaryEvent")
data class RunSummaryEvent(
    val runId: String,
    val emittedAt: Long? = null,
    val passed: Int,
    val failed: Int,
    val skipped: Int = 0,
    val exitCode: Int,
) : Artifact()
