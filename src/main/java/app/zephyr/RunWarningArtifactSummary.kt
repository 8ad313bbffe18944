/*
 * Collects the errors of finished steps into serializable warning records, each of which can
 * render itself as a one-line text.
 */
package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2ecli.RunWarningArtifactSummary")
data class RunWarningArtifactSummary(
    val commandId: String,
    val sourceText: String? = null,
    val errorType: String,
    val message: String,
) {
    /**
     * Falls back to commandId when sourceText is null, so the result reads like "cmd-1: Timeout:
     * step took too long".
     */
    fun describe(): String = "${sourceText ?: commandId}: $errorType: $message"

    companion object {
        /**
         * Ignores artifacts that are not StepFinishedEvent and drops steps whose error is null,
         * keeping the input order; an empty list gives an empty list.
         */
        fun fromResults(results: List<Artifact>): List<RunWarningArtifactSummary> =
            results
                .filterIsInstance<StepFinishedEvent>()
                .mapNotNull { command ->
                    command.error?.let {
                        RunWarningArtifactSummary(
                            commandId = command.commandId,
                            sourceText = command.sourceText,
                            errorType = it.type,
                            message = it.message,
                        )
                    }
                }
    }
}
