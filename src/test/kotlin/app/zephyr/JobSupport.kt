/*
 * Helpers shared by the end-to-end tests: ds wraps Cli.run with a per-test DS_STUB_STATE and an
 * optional DS_ADB_DEVICES, where later maps win, so devices overrides env and env overrides the
 * state path. The rest read JSON from artifacts, state files and stdout events through short
 * accessors.
 */
package app.zephyr

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Runs the CLI with the stand-ins' state kept in [tmp]/state, so they start fresh for each test. */
fun ds(tmp: File, vararg args: String, devices: String? = null, env: Map<String, String> = emptyMap()): Cli.Result =
    Cli.run(
        *args,
        env = mapOf("DS_STUB_STATE" to File(tmp, "state").path) + env +
            (devices?.let { mapOf("DS_ADB_DEVICES" to it) } ?: emptyMap()),
    )

fun json(file: File): JsonObject = Json.parseToJsonElement(file.readText()).jsonObject

/**
 * Gives null for a missing key or JSON null, and numbers and booleans come back as text, which is
 * why tests compare "1" and "true".
 */
fun JsonElement.s(key: String): String? = jsonObject[key]?.jsonPrimitive?.contentOrNull

/**
 * o and list throw on a missing key, so the test fails at the lookup.
 */
fun JsonElement.o(key: String): JsonObject = jsonObject[key]!!.jsonObject

fun JsonElement.list(key: String): List<JsonObject> = jsonObject[key]!!.jsonArray.map { it.jsonObject }

/** The JSONL events a run printed. */
fun events(out: String): List<JsonObject> = out.lines().filter { it.startsWith("{") }.map { Json.parseToJsonElement(it).jsonObject }

/**
 * Matches the full type name the CLI writes, so tests pass only the short class name.
 */
fun List<JsonObject>.ofType(type: String) = filter { it.s("type") == "ge.devtool.app.e2ecli.$type" }

/** The stand-in Android device's state file. */
fun device(tmp: File, serial: String = "emulator-5554"): JsonObject = json(File(tmp, "state/android-$serial.json"))

fun JsonObject.typed(): List<String?> = list("log").filter { it.s("op") == "text" }.map { it.s("text") }

/** run.json's flows as "flowId@serial:STATUS". */
fun runFlows(artifacts: File): List<String> =
    json(File(artifacts, "run.json")).list("flows").map { "${it.s("flowId")}@${it.s("deviceSerial")}:${it.s("status")}" }

/**
 * Creates the parent folders as needed and ends the trimmed text with one newline.
 */
fun flow(dir: File, name: String, text: String): File = File(dir, name).apply { parentFile.mkdirs(); writeText(text.trimIndent() + "\n") }
