package ge.devtool.app.testmanagement.push

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Which cases were already sent to which cycle (zephyr-ledger.json), so a case is never sent to the same cycle twice.
 * Without a [file] the ledger lives in memory only. The file is read on first use and rewritten after every record.
 */
class PushLedger(private val file: File? = null) {

    @Serializable
    data class Entry(
        val cycleKey: String,
        val caseKey: String,
        val executionKey: String,
        val runId: String,
        val sentAtMs: Long,
    )

    @Serializable
    private data class Content(val entries: List<Entry> = emptyList())

    private var entries: MutableList<Entry>? = null

    /** The execution key a case got in a cycle, or null when it wasn't sent there. */
    fun find(cycleKey: String, caseKey: String): String? =
        loaded().lastOrNull { it.cycleKey == cycleKey && it.caseKey == caseKey }?.executionKey

    /** Throws IOException when the file can't be written. */
    fun record(entry: Entry) {
        val all = loaded()
        all += entry
        file?.let { writeAtomically(it, json.encodeToString(Content.serializer(), Content(all)) + "\n") }
    }

    /** An unreadable or broken file throws IllegalArgumentException: sending again blind could send twice. */
    private fun loaded(): MutableList<Entry> {
        entries?.let { return it }
        val read = if (file == null || !file.exists()) {
            mutableListOf()
        } else {
            try {
                json.decodeFromString(Content.serializer(), file.readText()).entries.toMutableList()
            } catch (e: SerializationException) {
                throw IllegalArgumentException(
                    "${file.absolutePath} is not a push ledger: ${e.message?.lineSequence()?.first()}",
                    e,
                )
            } catch (e: IOException) {
                throw IllegalArgumentException("Can't read ${file.absolutePath}: ${e.javaClass.simpleName}", e)
            }
        }
        entries = read
        return read
    }

    internal companion object {
        val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }

        /** Writes next to the target and moves over it, so a crash never leaves half a file. */
        fun writeAtomically(target: File, text: String) {
            val temp = File(target.absoluteFile.parentFile, "${target.name}.tmp")
            temp.writeText(text)
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }
}
