/*
 * Loads a project folder into a ProjectArchive in one pass. Each JSON file is decoded into a
 * private mirror class with defaults and then mapped to the public model. Cross-references are
 * checked last, so dangling names become warnings instead of errors. Folder listings are sorted by
 * name, so the resulting lists come out in the same order on every filesystem. Absent optional
 * files become empty lists or defaults, while a malformed file raises an IllegalArgumentException
 * prefixed with its relative path.
 */
package app.zephyr

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Reads a Dev Scenario project folder. Its layout, all paths relative to the folder:
 * - `project.json` marks the folder: `{"variables": {...}, "defaultRuns": [...]}`, both optional;
 * - `flows/` the flow files (`*.ds`, subfolders too);
 * - `scenarios/<id>.json` `{"name", "caseKey", "module", "steps": ["flows/a.ds", ...], "watchers": [{"flow", "label"}], "mocks": [{"group"}|{"rule"}]}`;
 * - `chains/<id>.json` `{"name", "steps": [{"scenario": id}|{"chain": id}, ...], "mocks": [...]}`;
 * - `profiles/<id>.json` `{"name", "values": {"key": "value"}}`;
 * - `suites.json` `[{"name", "scenarios": [ids], "chains": [ids]}]`;
 * - `run-presets.json` `[{"name", "mode": "same|balanced|manual", "devices": [{"name", "serial", "platform": "android|ios"}], "retries", "failFast"}]`;
 * - `data-sources.json` `[{"key", "values": [...]}]` (see [DynamicFactory]);
 * - `mocks/network_mocks.json` and `mocks/mock_groups.json`, as in a regression bundle.
 * Only project.json is required. A broken file is an [IllegalArgumentException] naming it; a
 * reference to something the project lacks is a warning (planning a run that needs it fails).
 */
object ArchiveReader {
    /**
     * Only this file must exist; both isProject and read test for it.
     */
    private const val MARKER = "project.json"

    /**
     * Unknown keys are ignored so files with extra fields still load; missing keys take the mirror
     * classes' defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** False for anything but a project folder: a flow file, a bundle or a plain directory of flows. */
    fun isProject(file: File): Boolean = file.isDirectory && File(file, MARKER).isFile

    /**
     * Throws IllegalArgumentException in these cases: a folder without project.json, a malformed
     * file, a chain or defaultRuns step naming both or neither of scenario and chain, and a preset
     * with an unknown mode or platform.
     */
    fun read(file: File): ProjectArchive {
        require(isProject(file)) { "Not a Dev Scenario project folder: ${file.absolutePath}" }
        val dir = file.absoluteFile
        val project = decode(dir, MARKER, ProjectFile.serializer()) ?: ProjectFile()
        val flows = readFlows(dir)
        // The scenario id is the file name, not a field, and a missing name falls back to it; the
        // `!!` holds because jsonFiles lists only files that exist.
        val scenarios = jsonFiles(dir, "scenarios").map { (id, f) ->
            val s = decode(dir, f, ScenarioFile.serializer())!!
            Scenario(
                id = id,
                name = s.name ?: id,
                caseKey = s.caseKey,
                module = s.module,
                steps = s.steps,
                watchers = s.watchers.map { ScenarioWatcher(it.flow, it.label) },
                mocks = s.mocks,
            )
        }
        val chains = jsonFiles(dir, "chains").map { (id, f) ->
            val c = decode(dir, f, ChainFile.serializer())!!
            // Step errors name the chain file, e.g. `chains/login.json: each step names either a
            // "scenario" or a "chain"`.
            Chain(id, c.name ?: id, c.steps.map { it.toRef("chains/${f.name}") }, c.mocks)
        }
        // A suite's runs are its scenarios in listed order followed by its chains, e.g. scenarios
        // [a, b] and chains [c] give a, b, c.
        val suites = decode(dir, "suites.json", ListSerializer(SuiteFile.serializer())).orEmpty().map { s ->
            Suite(s.name, s.scenarios.map { RunRef(RunKind.SCENARIO, it) } + s.chains.map { RunRef(RunKind.CHAIN, it) })
        }
        // A preset whose mode or device platform is unknown aborts the whole read; see
        // PresetFile.toPreset.
        val presets = decode(dir, "run-presets.json", ListSerializer(PresetFile.serializer())).orEmpty()
            .map { it.toPreset() }
        val profiles = jsonFiles(dir, "profiles").map { (id, f) ->
            val p = decode(dir, f, ProfileFile.serializer())!!
            Profile(id, p.name ?: id, p.values)
        }
        val contents = ArchiveContents(
            suites = suites,
            scenarios = scenarios,
            chains = chains,
            flows = flows,
            presets = presets,
            defaultRuns = project.defaultRuns.map { it.toRef(MARKER) },
        )
        // Warnings are computed from the assembled contents, so they see exactly the ids and flow
        // paths that were loaded; profiles, data sources and mocks are not cross-checked.
        return ProjectArchive(
            contents = contents,
            warnings = warnings(contents),
            profiles = profiles,
            dataSources = decode(dir, "data-sources.json", ListSerializer(JsonObject.serializer())).orEmpty(),
            variables = project.variables,
            networkMocks = decode(dir, "mocks/network_mocks.json", ListSerializer(NetworkMock.serializer())).orEmpty(),
            mockGroups = decode(dir, "mocks/mock_groups.json", ListSerializer(MockGroup.serializer())).orEmpty(),
        )
    }

    /** Every `*.ds` under flows/, by path. */
    private fun readFlows(dir: File): List<FlowSource> =
        File(dir, "flows").walkTopDown()
            .filter { it.isFile && it.extension.equals("ds", ignoreCase = true) }
            .map { f ->
                val path = f.relativeTo(dir).invariantSeparatorsPath
                // The path is relative with forward slashes, e.g. `flows/login/a.ds`, so it can be
                // compared with scenario step strings on any OS; it also serves as the flow's id.
                FlowSource(id = path, name = f.nameWithoutExtension, content = f.readText(), path = path)
            }
            .sortedBy { it.path }
            .toList()

    /** The `*.json` files of a subfolder, by name, each with its id (the name without `.json`). */
    private fun jsonFiles(dir: File, folder: String): List<Pair<String, File>> =
        File(dir, folder).listFiles { f -> f.isFile && f.extension == "json" }.orEmpty()
            .sortedBy { it.name }
            .map { it.nameWithoutExtension to it.relativeTo(dir) }

    /**
     * Sends a file from jsonFiles through the path overload, so its error prefix is the
     * forward-slash relative path, such as `scenarios/a.json`.
     */
    private fun <T> decode(dir: File, file: File, serializer: KSerializer<T>): T? =
        decode(dir, file.invariantSeparatorsPath, serializer)

    /** Null when the file is absent. */
    private fun <T> decode(dir: File, path: String, serializer: KSerializer<T>): T? {
        val file = File(dir, path)
        if (!file.isFile) return null
        // Only IllegalArgumentException is wrapped; I/O errors from readText pass through
        // unchanged.
        return try {
            json.decodeFromString(serializer, file.readText())
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException; its message names the field.
            throw IllegalArgumentException("$path: ${e.message}", e)
        }
    }

    /** References to scenarios, chains and flow files the project doesn't have. */
    private fun warnings(contents: ArchiveContents): List<String> {
        val scenarioIds = contents.scenarios.mapTo(HashSet()) { it.id }
        val chainIds = contents.chains.mapTo(HashSet()) { it.id }
        val flowPaths = contents.flows.mapTo(HashSet()) { it.path }
        // Returns a description of the missing target, or null when it exists, so mapNotNull keeps
        // only the dangling references.
        fun missing(ref: RunRef): String? = when (ref.kind) {
            RunKind.SCENARIO -> if (ref.id in scenarioIds) null else "scenario \"${ref.id}\""
            RunKind.CHAIN -> if (ref.id in chainIds) null else "chain \"${ref.id}\""
        }
        val out = mutableListOf<String>()
        contents.suites.forEach { suite ->
            suite.runs.mapNotNull(::missing).forEach { out += "suites.json: suite \"${suite.name}\" names $it, which the project doesn't have" }
        }
        contents.chains.forEach { chain ->
            chain.steps.mapNotNull(::missing).forEach { out += "chains/${chain.id}.json names $it, which the project doesn't have" }
        }
        contents.defaultRuns.mapNotNull(::missing).forEach { out += "project.json: defaultRuns names $it, which the project doesn't have" }
        // Step and watcher paths are compared verbatim with the flow paths, so `./flows/a.ds` or a
        // backslash path counts as missing even when the file exists.
        contents.scenarios.forEach { s ->
            (s.steps + s.watchers.map { it.flow }).filterNot { it in flowPaths }
                .forEach { out += "scenarios/${s.id}.json names the flow $it, which isn't in the project's flows/ folder" }
        }
        return out
    }

    /**
     * Mirror of project.json; both keys may be omitted.
     */
    @Serializable
    private data class ProjectFile(
        val variables: Map<String, String> = emptyMap(),
        val defaultRuns: List<StepFile> = emptyList(),
    )

    /** One entry of a chain: exactly one of [scenario] and [chain]. */
    @Serializable
    private data class StepFile(val scenario: String? = null, val chain: String? = null) {
        /**
         * A step with both keys or neither is rejected rather than guessed, and [where] names the
         * file, e.g. `project.json` for defaultRuns.
         */
        fun toRef(where: String): RunRef = when {
            scenario != null && chain == null -> RunRef(RunKind.SCENARIO, scenario)
            chain != null && scenario == null -> RunRef(RunKind.CHAIN, chain)
            else -> throw IllegalArgumentException("$where: each step names either a \"scenario\" or a \"chain\"")
        }
    }

    /**
     * Mirror of a scenario file; only the name falls back (to the file id), and every list
     * defaults to empty.
     */
    @Serializable
    private data class ScenarioFile(
        val name: String? = null,
        val caseKey: String? = null,
        val module: String? = null,
        val steps: List<String> = emptyList(),
        val watchers: List<WatcherFile> = emptyList(),
        val mocks: List<MockSelection> = emptyList(),
    )

    /**
     * A watcher entry must have a flow; a missing one fails decoding, and the error carries the
     * scenario file's path.
     */
    @Serializable
    private data class WatcherFile(val flow: String, val label: String? = null)

    @Serializable
    private data class ChainFile(
        val name: String? = null,
        val steps: List<StepFile> = emptyList(),
        val mocks: List<MockSelection> = emptyList(),
    )

    /**
     * The name is required, so a suite entry without one fails the whole suites.json.
     */
    @Serializable
    private data class SuiteFile(
        val name: String,
        val scenarios: List<String> = emptyList(),
        val chains: List<String> = emptyList(),
    )

    @Serializable
    private data class ProfileFile(val name: String? = null, val values: Map<String, String> = emptyMap())

    @Serializable
    private data class PresetFile(
        val name: String,
        val mode: String,
        val devices: List<DeviceFile> = emptyList(),
        val retries: Int = 0,
        val failFast: Boolean = false,
    ) {
        /**
         * The mode is matched case-insensitively, and the file's `balanced` maps to
         * DeviceMode.SPLIT. A device platform must equal the name of a DevicePlatform entry,
         * ignoring case; otherwise the read fails, naming the preset and the device.
         */
        fun toPreset() = RunPreset(
            name = name,
            mode = when (mode.lowercase()) {
                "same" -> DeviceMode.SAME
                "balanced" -> DeviceMode.SPLIT
                "manual" -> DeviceMode.MANUAL
                else -> throw IllegalArgumentException(
                    "run-presets.json: preset \"$name\" has mode \"$mode\"; use same, balanced or manual",
                )
            },
            targets = devices.map { d ->
                val platform = DevicePlatform.entries.firstOrNull { it.name.equals(d.platform, ignoreCase = true) }
                    ?: throw IllegalArgumentException(
                        "run-presets.json: device \"${d.name}\" of preset \"$name\" has platform \"${d.platform}\"; use android or ios",
                    )
                // A device without a name is labelled by its serial.
                DeviceSpec(d.name ?: d.serial, d.serial, platform)
            },
            retries = retries,
            failFast = failFast,
        )
    }

    /**
     * The platform defaults to android; the serial is required.
     */
    @Serializable
    private data class DeviceFile(val name: String? = null, val serial: String, val platform: String = "android")
}
