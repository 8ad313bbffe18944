/*
 * Loads the ignore lists from JSON, either from a named file that must exist or from a project's
 * optional one. Both go through one lenient Json that skips unknown keys and turns decode errors
 * into IllegalArgumentException.
 */
package app.zephyr

import java.io.File
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** Reads mutation-ignore.json; bad content throws [IllegalArgumentException]. */
object IgnoreFileParser {
    private const val FILE_NAME = "mutation-ignore.json"

    private val json = Json { ignoreUnknownKeys = true }

    fun parseFile(file: File): IgnoreFileData {
        // A missing path fails with IllegalArgumentException, the same type as bad content.
        require(file.isFile) { "file not found: ${file.absolutePath}" }
        return parse(file.readText())
    }

    /** The project's own mutation-ignore.json; a project without one ignores nothing. */
    fun parseProject(projectDir: File): IgnoreFileData {
        val file = File(projectDir, FILE_NAME)
        return if (file.isFile) parse(file.readText()) else IgnoreFileData()
    }

    private fun parse(text: String): IgnoreFileData = try {
        json.decodeFromString(IgnoreFileData.serializer(), text)
    } catch (e: SerializationException) {
        throw IllegalArgumentException("not valid: ${e.message}", e)
    }
}
