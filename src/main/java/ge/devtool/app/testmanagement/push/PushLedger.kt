/*
 * Records the execution key each case got in each cycle, using a JsonFileList, so ResultPusher can
 * skip a case already sent to that cycle.
 */
package ge.devtool.app.testmanagement.push

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Which cases were already sent to which cycle (zephyr-ledger.json), so a case is never sent to the same cycle twice.
 * Without a [file] the ledger lives in memory only.
 */
class PushLedger(file: File? = null) {

    @Serializable
    data class Entry(
        val cycleKey: String,
        val caseKey: String,
        val executionKey: String,
    )

    @Serializable
    private data class Content(val entries: List<Entry> = emptyList())

    /**
     * Stored as {"entries": [...]}; find takes the last matching entry, so the newest record for a
     * cycle and case wins.
     */
    private val entries = JsonFileList(file, "a push ledger", Content.serializer(), Content::entries, ::Content)

    /** The execution key a case got in a cycle, or null when it wasn't sent there. */
    fun find(cycleKey: String, caseKey: String): String? =
        entries.all().lastOrNull { it.cycleKey == cycleKey && it.caseKey == caseKey }?.executionKey

    /** Throws IOException when the file can't be written. */
    fun record(entry: Entry) = entries.add(entry)
}
