package app.zephyr

import ge.devtool.app.util.ProcessRunner
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import kotlin.time.Duration.Companion.seconds

/** Lists the booted iOS simulators through `xcrun simctl`. */
class SimctlClient {
    data class Simulator(val udid: String, val name: String)

    /** The booted simulators; empty when `xcrun` isn't available (hosts other than macOS). */
    fun bootedSimulators(): List<Simulator> {
        val result = try {
            ProcessRunner.runBlocking(listOf("xcrun", "simctl", "list", "devices", "booted", "-j"), null, 15.seconds)
        } catch (_: IOException) {
            return emptyList()
        }
        check(result.isSuccess) { "`xcrun simctl list` failed: ${result.stderr.trim().ifEmpty { "exit ${result.exitCode}" }}" }
        return parseBooted(result.stdout)
    }

    /** The first booted simulator, or null when none is booted. */
    fun defaultUdid(): String? = bootedSimulators().firstOrNull()?.udid

    companion object {
        /** Parses `simctl list devices -j`: `{"devices": {"<runtime>": [{"udid", "name", "state"}]}}`. */
        fun parseBooted(json: String): List<Simulator> {
            val devices = Json.parseToJsonElement(json) as? JsonObject ?: return emptyList()
            val byRuntime = devices["devices"] as? JsonObject ?: return emptyList()
            return byRuntime.values.flatMap { (it as? JsonArray).orEmpty() }
                .mapNotNull { it as? JsonObject }
                .filter { it["state"]?.jsonPrimitive?.content == "Booted" }
                .mapNotNull { device ->
                    val udid = device["udid"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    Simulator(udid, device["name"]?.jsonPrimitive?.content.orEmpty())
                }
        }
    }
}
