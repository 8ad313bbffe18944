package app.zephyr

import ge.devtool.app.model.MockSelection

/** What a project folder holds: its suites, scenarios, chains, flow files and run presets. */
data class ArchiveContents(
    val suites: List<Suite> = emptyList(),
    val scenarios: List<Scenario> = emptyList(),
    val chains: List<Chain> = emptyList(),
    /** The project's flow files (flows/), as written; [FlowSource.path] is relative to the project folder. */
    val flows: List<FlowSource> = emptyList(),
    /** Run presets (run-presets.json). */
    val presets: List<RunPreset> = emptyList(),
    /** What runs when the project has no suite (project.json `defaultRuns`). */
    val defaultRuns: List<RunRef> = emptyList(),
)

/** A named suite (suites.json): the scenarios and chains it runs, in order. */
data class Suite(
    val name: String,
    val runs: List<RunRef> = emptyList(),
)

/**
 * A scenario (scenarios/<id>.json): its flow files in order ([steps], paths relative to the
 * project folder), the watchers that run alongside, its mock picks and, when linked to test
 * management, its case key.
 */
data class Scenario(
    val id: String,
    val name: String,
    val caseKey: String? = null,
    val module: String? = null,
    val steps: List<String> = emptyList(),
    val watchers: List<ScenarioWatcher> = emptyList(),
    val mocks: List<MockSelection> = emptyList(),
)

/** A watcher a scenario declares: a flow file and the label its hits carry. */
data class ScenarioWatcher(
    val flow: String,
    val label: String? = null,
)

/** A chain (chains/<id>.json) of scenarios and chains, run in order, with its mock picks. */
data class Chain(
    val id: String,
    val name: String,
    val steps: List<RunRef> = emptyList(),
    val mocks: List<MockSelection> = emptyList(),
)

/** A run preset (run-presets.json): the devices to run on, how they share the runs, retries and fail-fast. */
data class RunPreset(
    val name: String,
    val mode: DeviceMode,
    val targets: List<DeviceSpec> = emptyList(),
    val retries: Int = 0,
    val failFast: Boolean = false,
)

/** A param profile (profiles/<id>.json); flows read its [values] through bare `@key` references. */
data class Profile(
    val id: String,
    val name: String,
    val values: Map<String, String> = emptyMap(),
)
