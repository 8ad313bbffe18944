/*
 * Drives iOS simulators by running `xcrun simctl` subcommands through ProcessRunner with fixed
 * timeouts. Every subcommand except the listing goes through exec, which turns an IOException or a
 * timeout into an IllegalStateException. Most then pass through checkSuccess, which fails on a
 * non-zero exit with simctl's output. terminate looks at stderr first, so an app that isn't
 * running is answered with false rather than an error. bootedSimulators feeds the JSON listing to
 * parseBooted, which the companion exposes publicly.
 */
package app.zephyr

import ge.devtool.app.util.ProcessRunner
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Lists the booted iOS simulators and starts, stops and photographs apps on them, through
 * `xcrun simctl` found on PATH. A udid may be `booted` (simctl's alias for the booted simulator).
 */
class SimctlClient {
    data class Simulator(val udid: String, val name: String)

    /** The booted simulators; empty when `xcrun` isn't available (hosts other than macOS). */
    fun bootedSimulators(): List<Simulator> {
        val result = try {
            // The listing has its own 15 second limit; an IOException from ProcessRunner here
            // means no simulators, not an error.
            ProcessRunner.runBlocking(listOf("xcrun", "simctl", "list", "devices", "booted", "-j"), null, 15.seconds)
        } catch (_: IOException) {
            return emptyList()
        }
        /**
         * A listing that does run but exits non-zero throws, with stderr or the exit code as the
         * message.
         */
        check(result.isSuccess) { "`xcrun simctl list` failed: ${result.stderr.trim().ifEmpty { "exit ${result.exitCode}" }}" }
        return parseBooted(result.stdout)
    }

    /** The first booted simulator, or null when none is booted. */
    fun defaultUdid(): String? = bootedSimulators().firstOrNull()?.udid

    /**
     * Starts [bundleId] afresh on simulator [udid] (a running instance is terminated first), passing
     * [arguments] to the app's process. Returns simctl's answer (`<bundle id>: <pid>`).
     */
    fun launch(udid: String, bundleId: String, arguments: List<String>): String =
        simctl(LAUNCH_TIMEOUT, listOf("launch", "--terminate-running-process", udid, bundleId) + arguments).trim()

    /** Terminates [bundleId] on [udid]; false when it wasn't running. */
    fun terminate(udid: String, bundleId: String): Boolean {
        val result = exec(COMMAND_TIMEOUT, listOf("terminate", udid, bundleId))
        // Only a non-zero exit whose stderr contains NOT_RUNNING counts as not running; any other
        // failure still throws in checkSuccess.
        if (result.exitCode != 0 && NOT_RUNNING in result.stderr) return false
        checkSuccess(result, listOf("terminate", udid, bundleId))
        return true
    }

    /** Writes a PNG of simulator [udid]'s screen to [file]. */
    fun screenshot(udid: String, file: File) {
        // Missing parent folders are created first so simctl can write the file there.
        file.parentFile?.mkdirs()
        simctl(COMMAND_TIMEOUT, listOf("io", udid, "screenshot", "--type=png", file.path))
    }

    private fun simctl(timeout: Duration, args: List<String>): String {
        val result = exec(timeout, args)
        checkSuccess(result, args)
        return result.stdout
    }

    private fun exec(timeout: Duration, args: List<String>): ProcessRunner.Result {
        val command = listOf("xcrun", "simctl") + args
        val result = try {
            ProcessRunner.runBlocking(command, null, timeout)
        } catch (e: IOException) {
            // Wrapping the IOException means callers see IllegalStateException both for a missing
            // xcrun and for a timeout.
            throw IllegalStateException("`xcrun` can't be started (Xcode command line tools missing?): ${e.message}", e)
        }
        check(!result.timedOut) { "`${command.joinToString(" ")}` timed out after $timeout" }
        return result
    }

    private fun checkSuccess(result: ProcessRunner.Result, args: List<String>) {
        check(result.exitCode == 0) {
            // stderr comes before stdout in the message; empty output falls back to the exit code.
            val output = (result.stderr + result.stdout).trim().ifEmpty { "exit ${result.exitCode}" }
            "`xcrun simctl ${args.joinToString(" ")}` failed: $output"
        }
    }

    companion object {
        /**
         * launch may take up to 60 s, every other subcommand up to 30 s.
         */
        private val LAUNCH_TIMEOUT = 60.seconds
        private val COMMAND_TIMEOUT = 30.seconds

        /** What simctl says when `terminate` finds no running instance. */
        private const val NOT_RUNNING = "found nothing to terminate"

        /** Parses `simctl list devices -j`: `{"devices": {"<runtime>": [{"udid", "name", "state"}]}}`. */
        fun parseBooted(json: String): List<Simulator> {
            // Malformed JSON throws from parseToJsonElement; valid JSON of another shape gives an
            // empty list.
            val devices = Json.parseToJsonElement(json) as? JsonObject ?: return emptyList()
            val byRuntime = devices["devices"] as? JsonObject ?: return emptyList()
            // Runtime values that aren't arrays, and entries that aren't objects, are skipped; the
            // devices of all runtimes are flattened in JSON order.
            return byRuntime.values.flatMap { (it as? JsonArray).orEmpty() }
                .mapNotNull { it as? JsonObject }
                .filter { it["state"]?.jsonPrimitive?.content == "Booted" }
                .mapNotNull { device ->
                    val udid = device["udid"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    // A device without a udid is dropped and a missing name becomes empty, e.g.
                    // {"devices":{"r1":[{"udid":"A","name":"Phone","state":"Booted"},{"udid":"B","state":"Shutdown"}]}}
                    // yields only Simulator("A", "Phone").
                    Simulator(udid, device["name"]?.jsonPrimitive?.content.orEmpty())
                }
        }
    }
}
