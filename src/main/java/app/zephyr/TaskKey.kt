package app.zephyr

import kotlinx.serialization.Serializable

/** Retry and failure policy of one step: how many attempts it gets and whether a failure lets the run continue. */
@Serializable
data class TaskKey(
    val maxAttempts: Int = 1,
    val continueOnFailure: Boolean = false,
)
