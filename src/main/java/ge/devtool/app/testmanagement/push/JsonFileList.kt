/*
 * Keeps a list of entries in memory and mirrors it to one JSON file; CycleCache and PushLedger
 * each use it with their own wrapper type. The file is read once, on the first all() call. Each
 * add appends in memory and then rewrites the whole file.
 */
package ge.devtool.app.testmanagement.push

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The entries of a JSON file ([C] wraps the list), read on first use and rewritten after every [add]. Without a
 * [file] they live in memory only. [what] names the file in errors.
 */
internal class JsonFileList<T, C>(
    private val file: File?,
    private val what: String,
    private val serializer: KSerializer<C>,
    private val unwrap: (C) -> List<T>,
    private val wrap: (List<T>) -> C,
) {
    /**
     * Null until the first all(); after that the file is never read again, so changes made to it
     * by others go unseen.
     */
    private var entries: MutableList<T>? = null

    /** An unreadable or broken file throws IllegalArgumentException: going on blind could send twice. */
    fun all(): MutableList<T> {
        entries?.let { return it }
        // A missing file starts an empty list.
        val read = if (file == null || !file.exists()) {
            mutableListOf()
        } else {
            try {
                unwrap(json.decodeFromString(serializer, file.readText())).toMutableList()
            } catch (e: SerializationException) {
                throw IllegalArgumentException("${file.absolutePath} is not $what: ${e.message?.lineSequence()?.first()}", e)
            } catch (e: IOException) {
                throw IllegalArgumentException("Can't read ${file.absolutePath}: ${e.javaClass.simpleName}", e)
            }
        }
        entries = read
        return read
    }

    /** Throws IOException when the file can't be written; it is written next to the target and moved over it. */
    fun add(entry: T) {
        // The entry joins the in-memory list before the write, so it stays there even when the
        // write throws.
        val all = all().apply { add(entry) }
        if (file == null) return
        // The temp file sits in the same directory, so the move below doesn't cross file systems.
        val temp = File(file.absoluteFile.parentFile, "${file.name}.tmp")
        temp.writeText(json.encodeToString(serializer, wrap(all)) + "\n")
        // With ATOMIC_MOVE a reader sees either the old file or the new one, never a half-written
        // one; a file system that can't do this makes Files.move throw an IOException.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }
    }
}
