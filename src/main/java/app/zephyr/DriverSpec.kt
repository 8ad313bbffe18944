/*
 * Starts an app on one Android device, reaches its in-app SDK over an adb port forward and records
 * the steps of each attempt. launch keeps a fixed order: start the app, call onStarted, forward a
 * free host port to SDK_PORT, then poll /status with statusOf, appending a line to entries after
 * each step. Success stores the version and returns a ForwardedHandle whose close removes the
 * forward. Failure writes the lines through writeRecord, keeps them as diagnostics and rethrows.
 */
package app.zephyr

import ge.devtool.app.storage.AppPaths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlin.time.Duration.Companion.seconds

/**
 * The in-app SDK driver of an app on one Android device. The app's SDK opens an HTTP endpoint on
 * device port [SDK_PORT]; [launch] starts the app, forwards a free host port to it with
 * `adb forward` and asks `GET /status` for the SDK version. [version] is known once a launch has
 * succeeded, and [diagnostics] holds what the last launch attempt recorded.
 */
internal class DriverSpec private constructor(
    val serial: String,
    val appId: String?,
    val paths: AppPaths,
) {
    val backend: String? = BACKEND

    /**
     * Only a successful launch writes this, and a later failed launch leaves the earlier value in
     * place.
     */
    var version: String? = null
        private set

    var diagnostics: Diagnostics? = null
        private set

    /** Diagnostics of the launch attempt begun at [timestampMs]: its [entries], also written to [file]. */
    class Diagnostics(val timestampMs: Long, private val entries: List<String>, private val file: File?) {
        /** Copies the diagnostic artifacts into [dir] under [prefix]; null when there are none. */
        fun collect(dir: File, prefix: String): File? {
            // Only a failed launch gets a file, so after a success this returns null; overwrite
            // replaces an earlier copy made with the same prefix.
            val source = file?.takeIf { it.isFile } ?: return null
            dir.mkdirs()
            return source.copyTo(File(dir, "${prefix}android-driver-diagnostics.txt"), overwrite = true)
        }

        /** The diagnostic lines, naming the artifacts collected in [dir] when given. */
        fun lines(dir: File?): List<String> =
            entries + listOfNotNull(dir?.let { "diagnostics saved to ${it.path}" })
    }

    /** Starts the app so its in-app SDK driver comes up; [onStarted] gets the app started. Throws on failure. */
    fun launch(onStarted: (String) -> Unit): DriverHandle {
        val startedAtMs = System.currentTimeMillis()
        val entries = mutableListOf("device $serial, app ${appId ?: "(none)"}, SDK port $SDK_PORT")
        try {
            val app = appId ?: throw IllegalStateException(
                "no app id for the in-app SDK (pass --app-id or give `# app:` in the flow)",
            )
            val started = ShellRunner.startApp(serial, ADB_TIMEOUT, app).trim()
            // One line of the am start output is kept: the first line starting with Status: or
            // Error, else the whole trimmed output, else (no output).
            entries += "am start: " +
                (started.lines().firstOrNull { it.startsWith("Status:") || it.startsWith("Error") } ?: started.ifEmpty { "(no output)" })
            // The output must contain Status: ok and no Error anywhere, so onStarted is only
            // reached for an app that started.
            check("Status: ok" in started && "Error" !in started) { "could not start $app: $started" }
            onStarted(app)
            // With tcp:0, adb picks a free host port and prints it, e.g. 41235; output that isn't
            // a bare number fails the launch.
            val hostPort = ShellRunner.runChecked(serial, ADB_TIMEOUT, "forward", "tcp:0", "tcp:$SDK_PORT").trim()
                .toIntOrNull() ?: throw IllegalStateException("`adb forward tcp:0 tcp:$SDK_PORT` printed no port")
            entries += "forward: host tcp:$hostPort -> device tcp:$SDK_PORT"
            val endpoint = "http://127.0.0.1:$hostPort"
            val status = try {
                statusOf(endpoint)
            } catch (e: IOException) {
                // The forward is removed before rethrowing, so a probe that never answered leaves
                // no forward on the host.
                ShellRunner.run(serial, ADB_TIMEOUT, "forward", "--remove", "tcp:$hostPort")
                throw IllegalStateException(
                    "the in-app SDK of $app didn't answer at $endpoint/status (device port $SDK_PORT): " +
                        (e.message ?: e.javaClass.simpleName),
                    e,
                )
            }
            // Any JSON primitive is taken as text, e.g. 3 becomes "3"; a missing or non-primitive
            // version stays null and is logged as unknown.
            version = (status["version"] as? JsonPrimitive)?.content
            entries += "SDK answered: version ${version ?: "unknown"}"
            diagnostics = Diagnostics(startedAtMs, entries, null)
            return ForwardedHandle(serial, hostPort, endpoint, version)
        } catch (e: Exception) {
            entries += "failed: ${e.message ?: e.javaClass.simpleName}"
            // If writeRecord returns null, the lines are still kept in memory; the original
            // exception is rethrown unchanged.
            diagnostics = Diagnostics(startedAtMs, entries, writeRecord(startedAtMs, entries))
            throw e
        }
    }

    /** Keeps the attempt's lines in the tool's diagnostics folder; null when that can't be written. */
    private fun writeRecord(startedAtMs: Long, entries: List<String>): File? = runCatching {
        val dir = paths.diagnosticsDir.apply { mkdirs() }
        File(dir, "android-${serial.replace(Regex("[^A-Za-z0-9._-]"), "_")}-$startedAtMs.txt")
            .apply { writeText(entries.joinToString("\n", postfix = "\n")) }
    }.getOrNull()

    private class ForwardedHandle(
        private val serial: String,
        private val hostPort: Int,
        override val endpoint: String,
        override val version: String?,
    ) : DriverHandle {
        override fun close() {
            ShellRunner.run(serial, ADB_TIMEOUT, "forward", "--remove", "tcp:$hostPort")
        }
    }

    companion object {
        const val BACKEND = "in-app-sdk"

        /** The device port the app's SDK listens on. */
        const val SDK_PORT = 27091

        private val ADB_TIMEOUT = 30.seconds
        private val ANSWER_WITHIN = 2.seconds

        fun of(serial: String, appIdOverride: String, paths: AppPaths): DriverSpec =
            DriverSpec(serial, appIdOverride, paths)

        /** Without an app id the launch fails, naming the missing id. */
        fun of(serial: String, paths: AppPaths): DriverSpec = DriverSpec(serial, null, paths)

        /** Polls `GET /status` until it answers 200 or [ANSWER_WITHIN] has passed; rethrows the last failure. */
        fun statusOf(endpoint: String): JsonObject {
            val deadline = System.nanoTime() + ANSWER_WITHIN.inWholeNanoseconds
            while (true) {
                try {
                    val connection = URI("$endpoint/status").toURL().openConnection() as HttpURLConnection
                    // Each try is bounded by 500 ms to connect and 1 s to read, with 200 ms
                    // between tries.
                    connection.connectTimeout = 500
                    connection.readTimeout = 1_000
                    try {
                        val code = connection.responseCode
                        // A non-200 answer becomes an IOException, so it is retried like a refused
                        // connection.
                        if (code != 200) throw IOException("GET /status answered HTTP $code")
                        return connection.inputStream.bufferedReader().use { Json.parseToJsonElement(it.readText()) as JsonObject }
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: IOException) {
                    // The deadline is checked only after a failed try, so the whole wait can run
                    // past two seconds by one try's timeouts.
                    if (System.nanoTime() >= deadline) throw e
                    Thread.sleep(200)
                }
            }
        }
    }
}
