/*
 * Manages one run's artifact directory. It streams event lines to events.jsonl as they arrive and
 * writes run.json, mutation.json, coverage.json and junit.xml as whole files. Instances come only
 * from open, which returns null when no path is given. JSON outputs are redacted through
 * SecretRedaction before being written. close releases the events file.
 */
package app.zephyr

import ge.devtool.app.storage.SecretRedaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter

/** Writes per-run artifact files while events are streamed (JSONL), and summarized JSON at the end. */
class ReportWriter private constructor(
    private val runDir: File,
    private val eventsFile: File,
) : AutoCloseable {
    /**
     * encodeDefaults makes fields that hold default values still appear in the written JSON.
     */
    private val json = Json { prettyPrint = true; encodeDefaults = true }

    /**
     * The file is opened without append, so creating a writer truncates any existing events.jsonl.
     */
    private val writer: PrintWriter =
        PrintWriter(OutputStreamWriter(eventsFile.outputStream(), Charsets.UTF_8).buffered())

    fun writeLine(s: String) {
        writer.println(s)
        // Flushing after each line puts events on disk while the run continues, not only at close.
        writer.flush()
    }

    fun writeRunJson(run: RunArtifactSummary) {
        // Redacts the encoded JSON tree rather than a string, then pretty-prints the redacted
        // tree.
        val el = SecretRedaction.redactElement(json.encodeToJsonElement(RunArtifactSummary.serializer(), run))
        File(runDir, "run.json").writeText(json.encodeToString(JsonElement.serializer(), el))
    }

    fun writeMutationJson(report: MutationReport) {
        File(runDir, "mutation.json").writeText(SecretRedaction.redactJson(ReportEncoder.encode(report), json))
    }

    /** Writes the same report content as [writeMutationJson] to "coverage.json". */
    fun writeCoverageJson(report: MutationReport) {
        File(runDir, "coverage.json").writeText(SecretRedaction.redactJson(ReportEncoder.encode(report), json))
    }

    fun writeJUnitXml(run: RunArtifactSummary) {
        File(runDir, "junit.xml").writeText(JUnitXml.toXml(run))
    }

    fun screenshotDir(name: String): LocalScreenshotTarget {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "Login flow/1" becomes "Login_flow_1" and cannot add path segments.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val rel = "screenshots/$safe"
        // The directory is created right away, and artifactPrefix is the same path relative to
        // runDir.
        return LocalScreenshotTarget(directory = File(runDir, rel).apply { mkdirs() }, artifactPrefix = rel)
    }

    override fun close() {
        writer.close()
    }

    companion object {
        fun open(path: String?): ReportWriter? {
            // A null or blank path means no report is written, and callers get null.
            if (path.isNullOrBlank()) return null
            val dir = File(path).apply { mkdirs() }
            // Remove stale artifact files left in the directory.
            listOf("zephyr-ledger.json", "zephyr-push.json").forEach { File(dir, it).delete() }
            val events = File(dir, "events.jsonl")
            return ReportWriter(dir, events)
        }
    }
}
