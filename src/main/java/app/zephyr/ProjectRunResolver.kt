package app.zephyr

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.MockSelection
import java.io.File

/** Turns a project file into the run units it executes. */
object ProjectRunResolver {

    fun isProject(file: File): Boolean = ArchiveReader.isProject(file)

    /**
     * Read a project, pick the suite/scenario/chain to run and resolve a device preset,
     * then expand the selection into run units.
     *
     * [deviceSource] is passed on only when a preset was asked for.
     */
    fun resolve(
        file: File,
        options: CliOptions,
        deviceSource: (Set<DevicePlatform>) -> List<PlatformDevice>,
    ): ProjectRun {
        val archive = ArchiveReader.read(file)
        // Archive warnings are reported but never stop the run.
        for (warning in archive.warnings) System.err.println("warning: $warning")
        val contents = archive.contents

        checkOptions(options)

        val selectedRuns = when (val scenario = options.scenario) {
            null -> findSuiteRuns(options.suiteName, contents)
            else -> findScenarioRuns(scenario, contents) ?: findSuiteRuns(options.suiteName, contents)
        }
        // Nothing was selected and there are no default runs to fall back on.
        if (selectedRuns == null && contents.defaultRuns.isEmpty()) {
            throw CliArgumentException(
                "The project has no suites (suites.json). In Dev Scenario, add one on Home, " +
                    "then commit and push suites.json."
            )
        }
        // The preset is resolved, and the device source used, only when --preset was given.
        val target = options.preset?.let { RunPresetResolver.resolve(it, contents, deviceSource, options) }
        // With no --profile, a single profile is picked automatically, while zero or several
        // profiles leave profile null rather than failing.
        val profile = pickName("profile", options.profile, archive.profiles.map { it.name })
            ?.let { name -> archive.profiles.first { it.name == name } }
        val dynamic = DynamicFactory.create(archive.profiles, archive.dataSources, DynamicConfig(null))
        // Until the ProjectRun is returned, dynamic is owned here, so any failure while planning or
        // checking closes it before rethrowing.
        val runs = try {
            RunPlanner.plan(
                contents = contents,
                selectedRuns = selectedRuns ?: contents.defaultRuns,
                config = RunPlanner.Config(archive.profiles, profile?.id, archive.variables, dynamic),
            )
        } catch (t: Throwable) {
            dynamic?.close()
            throw t
        }
        val unitCount = runs.sumOf { it.units.size }
        val scenarioCount = runs.count { it.kind == RunKind.SCENARIO }
        val chainCount = runs.count { it.kind == RunKind.CHAIN }
        val profileNote = profile?.let { " · profile ${it.name}" }.orEmpty()
        options.printRedacted("[project] ${file.name} · $scenarioCount scenarios · $chainCount chains · $unitCount units$profileNote")

        // An empty plan is rejected only after the summary line is printed, so the counts still
        // show with 0 units.
        try {
            require(runs.any { it.hasSteps }) {
                "The regression list has no units to run: ${file.absolutePath}"
            }
        } catch (t: Throwable) {
            dynamic?.close()
            throw t
        }

        // Scoped mock rules built from the mocks on every scenario and chain.
        val scenarioMocks = contents.scenarios.flatMap { it.mocks }
        val chainMocks = contents.chains.flatMap { it.mocks }
        val scopedMocks = MockSelection.rules(scenarioMocks + chainMocks)
        return ProjectRun(runs, target, dynamic, archive.networkMocks, archive.mockGroups, scopedMocks)
    }

    private fun checkOptions(options: CliOptions) {
        if (options.scenario != null && options.suiteName != null) {
            throw CliArgumentException("--scenario and --suite can't be combined.")
        }
    }

    /**
     * The runs of the selected suite, the single suite when there is exactly one, or null
     * when no suite was named and the project has none.
     */
    private fun findSuiteRuns(name: String?, contents: ArchiveContents): List<RunRef>? {
        val suite = when (name) {
            // Zero suites returns null so resolve can fall back on the default runs, while several
            // suites need an explicit --suite.
            null -> when (contents.suites.size) {
                1 -> contents.suites.single()
                0 -> return null
                else -> throw CliArgumentException(
                    "Pick a suite with --suite NAME. Known: " +
                        contents.suites.joinToString(", ") { it.name }
                )
            }
            else -> SuiteRunBuilder.findSuite(contents, name)
                ?: throw CliArgumentException(
                    "No suite named \"$name\" in the project. Known: " +
                        contents.suites.joinToString(", ") { it.name }.ifEmpty { "none" }
                )
        }
        val runs = SuiteRunBuilder.runsFor(suite, contents)
        // A suite that exists but yields no runs is an error, not a cue to use the default runs.
        if (runs.isEmpty()) throw CliArgumentException("The suite \"${suite.name}\" has nothing to run.")
        return runs
    }

    /** One scenario or chain as a run; throws when the project has none with that name. */
    private fun findScenarioRuns(name: String, contents: ArchiveContents): List<RunRef>? {
        // Scenarios are searched before chains, so a name used by both runs the scenario, and
        // among duplicate names the first wins.
        return contents.scenarios.firstOrNull { it.name == name }
            ?.let { listOf(RunRef(RunKind.SCENARIO, it.id)) }
            ?: contents.chains.firstOrNull { it.name == name }
                ?.let { listOf(RunRef(RunKind.CHAIN, it.id)) }
            ?: throw CliArgumentException(
                "No scenario or chain named \"$name\" in the project. Known: " +
                    (contents.scenarios.map { it.name } + contents.chains.map { it.name }).joinToString(", ").ifEmpty { "none" }
            )
    }

    /** The requested name when [known] has it, or the only known one when none was requested. */
    private fun pickName(kind: String, requested: String?, known: List<String>): String? {
        // When nothing was requested, zero or several known names both yield null.
        if (requested == null) return known.singleOrNull()
        if (requested !in known) {
            throw CliArgumentException(
                "No $kind named \"$requested\" in the project. Known: " +
                    known.joinToString(", ").ifEmpty { "none" }
            )
        }
        return requested
    }
}
