package app.zephyr

import kotlinx.serialization.Serializable

/**
 * The outcome of one run under a break. [passed]: the flow still passed, so the break went
 * unnoticed. [step] and [command]: the 1-based step and the command id where it failed.
 * [breakPoint]: the unit that failed when it isn't the broken one (scenarios only). [error]: the
 * failure or launch message. [retryable]: the app did not confirm it applied the break.
 */
@Serializable
data class ResultDetail(
    val passed: Boolean,
    val step: Int? = null,
    val command: String? = null,
    val breakPoint: String? = null,
    val error: String? = null,
    val retryable: Boolean = false,
)
