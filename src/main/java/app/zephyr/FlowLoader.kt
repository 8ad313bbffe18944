package app.zephyr

import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.model.MockSelection
import java.io.File

/**
 * Resolves a path (project folder, regression bundle, a single flow file, or a
 * directory of flows) into runnable [FlowNode]s plus the mocks, preset and
 * source paths the caller needs to run them.
 */
object FlowLoader {
    /**
     * The project check runs first. Only a non-project input reaches the preset, scenario and
     * suite checks, and then the bundle or flow-file paths.
     */
    fun load(file: File, options: CliOptions, deviceSource: (Set<DevicePlatform>) -> List<PlatformDevice>): ResolvedInput {
        if (!file.exists()) {
            throw IllegalArgumentException("Project folder, flow file, directory, or bundle not found: ${file.absolutePath}")
        }
        if (ProjectRunResolver.isProject(file)) {
            val run = ProjectRunResolver.resolve(file, options, deviceSource)
            val handle = run.dynamic
            // If the mock check throws, close the handle before rethrowing.
            val mocksOn = try {
                MockChecker.checkMocks(
                    options, run.runs,
                    MockChecker.Input(run.mockGroups, run.networkMocks, MockChecker.projectSource),
                )
            } catch (t: Throwable) {
                handle?.close()
                throw t
            }
            // On success the handle is not closed here; it is passed on as dynamic.
            return ResolvedInput(
                runs = run.runs,
                isMulti = true,
                networkMocks = if (mocksOn) run.networkMocks else emptyList(),
                mockGroups = if (mocksOn) run.mockGroups else emptyList(),
                scopedMocks = run.scopedMocks,
                // Each unit id maps to "<input path>!<unit id>".
                sourcePaths = run.runs.flatMap { it.units }.associate { it.id to "${file.absolutePath}!${it.id}" },
                preset = run.preset,
                dynamic = handle,
            )
        }
        // Preset, scenario and suite selection need a project folder.
        if (options.preset != null) {
            throw CliArgumentException("--preset needs a project folder as input.\n${RunArgsParser.usage()}")
        }
        if (options.scenario != null) {
            throw CliArgumentException("--scenario needs a project folder as input.\n${RunArgsParser.usage()}")
        }
        if (options.suiteName != null) {
            throw CliArgumentException("--suite needs a project folder as input.\n${RunArgsParser.usage()}")
        }
        // The extension match ignores case, so "run.ZIP" loads as a bundle. A directory with a
        // .zip name does not.
        if (file.isFile && file.extension.equals("zip", ignoreCase = true)) {
            return loadBundle(file, options)
        }

        val files = flowFiles(file)
        val runs = files.map { readFlowRun(it) }
        return ResolvedInput(
            runs = runs,
            isMulti = file.isDirectory,
            sourcePaths = files.associate { flowName(it) to it.absolutePath },
        )
    }

    /**
     * The folder responsible for this input: a directory resolves to itself and
     * a file to its parent. Null for a missing input.
     */
    fun folderOf(file: File): File? {
        if (!file.exists()) return null
        // absoluteFile gives a relative name such as "flow.ds" a parent; its own parentFile would
        // be null.
        return if (file.isDirectory) file else file.absoluteFile.parentFile
    }

    /** A run set built from already-resolved runs; at least one run must have units. */
    fun ofRuns(runs: List<FlowNode>): ResolvedInput {
        // An empty list fails this check too.
        if (runs.none { it.hasSteps }) {
            throw IllegalArgumentException("Nothing to run: the runs have no units")
        }
        return ResolvedInput(
            runs = runs,
            isMulti = true,
        )
    }

    private fun loadBundle(file: File, options: CliOptions): ResolvedInput {
        val bundle = RegressionBundleLoader.load(file)
        options.printRedacted(
            "[bundle] ${bundle.manifest.name} · schema v${bundle.plan.schemaVersion} · " +
                "${bundle.manifest.counts.scenarios} scenarios · ${bundle.manifest.counts.chains} chains · " +
                "${bundle.manifest.counts.units} units",
        )
        // A bundle whose runs have no units cannot be executed.
        val runs = bundle.plan.runs
            .also { plannedRuns ->
                if (plannedRuns.none { it.hasSteps }) {
                    throw IllegalArgumentException("Regression bundle has no executable units: ${file.absolutePath}")
                }
            }
        // The mock check runs only after the unit check, so a bundle with no units fails on that
        // first.
        val mocksOn = MockChecker.checkMocks(
            options,
            runs,
            input = MockChecker.Input(bundle.mockGroups, bundle.networkMocks, MockChecker.bundleSource),
        )
        return ResolvedInput(
            runs = runs,
            isMulti = true,
            networkMocks = if (mocksOn) bundle.networkMocks else emptyList(),
            mockGroups = if (mocksOn) bundle.mockGroups else emptyList(),
            // The rules picked by any of the bundle's runs.
            scopedMocks = MockSelection.rules(runs.flatMap { it.refs }),
            sourcePaths = runs.flatMap { it.units }.associate { it.id to "${file.absolutePath}!${it.id}" },
        )
    }

    private fun flowFiles(file: File): List<File> = when {
        // Only files directly inside the folder with a "ds" extension in any case are read, and
        // subfolders are skipped. A null listing, as on an I/O error, becomes an empty list and
        // hits the error below.
        file.isDirectory -> file.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() == "ds" }
            ?.sortedWith(FileNameComparator())
            .orEmpty()

        else -> listOf(file)
    }.also { files ->
        if (files.isEmpty()) {
            throw IllegalArgumentException("No flow files found in: ${file.absolutePath}")
        }
    }

    /**
     * A file named ".ds" has an empty base name, so it is called "flow".
     */
    private fun flowName(file: File): String = file.nameWithoutExtension.ifBlank { "flow" }

    /** Reads one loose flow file into a single-flow run. */
    private fun readFlowRun(file: File): FlowNode {
        val name = flowName(file)
        // Unlike name, this falls back to the full file name, e.g. ".ds".
        val rawName = file.nameWithoutExtension.ifBlank { file.name }
        val source = FlowSource(name, rawName, file.readText())
        // The header's title, trimmed; an empty title becomes null.
        val title = FlowHeaderParser.parse(source.content).title?.trim()?.ifBlank { null }
        return FlowNode(
            platform = FlowPlatform.defaultPlatform,
            id = source.id,
            name = source.name,
            meta = FlowMeta(
                id = source.id,
                name = source.name,
                refs = listOf(FlowSourceRef(source)),
                title = title,
                caseKey = FlowHeaderParser.parse(source.content).key,
            ),
        )
    }

    private class FileNameComparator : Comparator<File> {
        /**
         * This is plain String order, so case matters: "B.ds" sorts before "a.ds".
         */
        override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
    }
}
