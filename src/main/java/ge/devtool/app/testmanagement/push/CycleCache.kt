package ge.devtool.app.testmanagement.push

import java.io.File
import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * The cycles a run's pushes chose or created (zephyr-cycles.json), by project, module and cycle name, so pushing the
 * same run again goes to the same cycles. Without a [file] it lives in memory only.
 */
class CycleCache(private val file: File? = null) {

    @Serializable
    data class Entry(
        val projectKey: String,
        val module: String? = null,
        val name: String,
        val cycleKey: String,
        val createdAtMs: Long,
    )

    @Serializable
    private data class Content(val cycles: List<Entry> = emptyList())

    private var entries: MutableList<Entry>? = null

    fun find(projectKey: String, module: String?, name: String): Entry? =
        loaded().lastOrNull { it.projectKey == projectKey && it.module == module && it.name == name }

    /** Throws IOException when the file can't be written. */
    fun remember(entry: Entry) {
        val all = loaded()
        all += entry
        file?.let {
            PushLedger.writeAtomically(it, PushLedger.json.encodeToString(Content.serializer(), Content(all)) + "\n")
        }
    }

    private fun loaded(): MutableList<Entry> {
        entries?.let { return it }
        val read = if (file == null || !file.exists()) {
            mutableListOf()
        } else {
            try {
                PushLedger.json.decodeFromString(Content.serializer(), file.readText()).cycles.toMutableList()
            } catch (e: SerializationException) {
                throw IllegalArgumentException(
                    "${file.absolutePath} is not a cycle cache: ${e.message?.lineSequence()?.first()}",
                    e,
                )
            } catch (e: IOException) {
                throw IllegalArgumentException("Can't read ${file.absolutePath}: ${e.javaClass.simpleName}", e)
            }
        }
        entries = read
        return read
    }
}
