/*
 * Remembers which cycle key a run used, per project, module and expanded name. The list is kept in
 * a JsonFileList, so a second push of the same run finds its cycles without asking the server.
 */
package ge.devtool.app.testmanagement.push

import java.io.File
import kotlinx.serialization.Serializable

/**
 * The cycles a run's pushes chose or created (zephyr-cycles.json), by project, module and cycle name, so pushing the
 * same run again goes to the same cycles. Without a [file] it lives in memory only.
 */
class CycleCache(file: File? = null) {

    @Serializable
    data class Entry(
        val projectKey: String,
        val module: String? = null,
        val name: String,
        val cycleKey: String,
    )

    @Serializable
    private data class Content(val cycles: List<Entry> = emptyList())

    private val entries = JsonFileList(file, "a cycle cache", Content.serializer(), Content::cycles, ::Content)

    /**
     * The last matching entry wins; a null module matches only entries stored with a null module.
     */
    fun find(projectKey: String, module: String?, name: String): Entry? =
        entries.all().lastOrNull { it.projectKey == projectKey && it.module == module && it.name == name }

    /** Throws IOException when the file can't be written. */
    fun remember(entry: Entry) = entries.add(entry)
}
