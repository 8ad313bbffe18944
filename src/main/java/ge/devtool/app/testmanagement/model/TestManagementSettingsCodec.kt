/*
 * Turns the settings file's text into TestManagementSettings and rejects values the push can't
 * use, each with a one-line reason that names the file. decode parses with a lenient Json instance
 * and then runs validate on the result. So a file that parses but holds a blank template, a bad
 * base URL or a bad project key still fails with IllegalArgumentException.
 */
package ge.devtool.app.testmanagement.model

import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Reads test-management.json. Unknown keys are ignored; cycle modes may be written in any letter case.
 */
object TestManagementSettingsCodec {
    const val FILE_NAME = "test-management.json"

    /**
     * Needs at least two characters with an upper-case letter first: "PROJ" and "AB_1" match,
     * "proj" and "P" don't.
     */
    private val PROJECT_PATTERN = Regex("^[A-Z][A-Z0-9_]+$")

    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        ignoreUnknownKeys = true
        // Lets "AUTO", "Auto" and "auto" all read as CycleMode.AUTO; this option is experimental,
        // hence the opt-in above.
        decodeEnumsCaseInsensitive = true
    }

    /** Where the settings of a project directory live. */
    fun resolve(dir: File): File = File(dir, FILE_NAME)

    /** Throws IllegalArgumentException, with a one-line reason, for text that isn't valid settings. */
    fun decode(text: String): TestManagementSettings {
        val settings = try {
            json.decodeFromString(TestManagementSettings.serializer(), text)
        } catch (error: SerializationException) {
            // Only the first line of the serializer's message is kept, so the reason stays on one
            // line.
            throw IllegalArgumentException(
                "$FILE_NAME is not valid: ${error.message?.lineSequence()?.first()}",
                error,
            )
        }
        validate(settings)
        return settings
    }

    private fun validate(settings: TestManagementSettings) {
        require(settings.provider.isNotBlank()) { "$FILE_NAME: provider is empty." }
        require(settings.baseUrl.startsWith("https://") || settings.baseUrl.startsWith("http://")) {
            "$FILE_NAME: baseUrl \"${settings.baseUrl}\" is not an http(s) address."
        }
        val cycles = settings.cycles
        require(cycles.nameTemplate.isNotBlank()) { "$FILE_NAME: cycles.nameTemplate is empty." }
        // Zero is allowed and turns off reuse of earlier cycles by age.
        require(cycles.reuseHours >= 0) { "$FILE_NAME: cycles.reuseHours can't be negative." }
        // Fixed keys are checked in AUTO mode too, even though only FIXED mode reads them.
        for ((project, cycleKey) in cycles.fixed) {
            require(project.matches(PROJECT_PATTERN)) {
                "$FILE_NAME: cycles.fixed names \"$project\", which is not a Jira project key."
            }
            require(cycleKey.isNotBlank()) { "$FILE_NAME: cycles.fixed gives $project an empty cycle key." }
        }
    }
}
