/*
 * Runs the suites check command: it validates the arguments, loads the project folder, and prints
 * each suite's run count and anything that sits outside every suite.
 */
package app.zephyr

import java.io.File

internal class SuiteCommand(
    private val onOutput: (String) -> Unit = ::println,
    private val onError: (String) -> Unit = System.err::println
) {
    /**
     * args[1] must be check, and args[2] is the project folder, defaulting to the current
     * directory; the return value is the report's exit code.
     */
    fun runCheck(args: Array<String>): Int {
        val operation = args.getOrNull(1)
        if (operation != "check") {
            throw CliArgumentException("Unknown or missing suites command: use suites check [project folder].")
        }
        val folder = File(args.getOrNull(2) ?: ".")
        if (!ArchiveReader.isProject(folder)) {
            throw CliArgumentException("Not a Dev Scenario project folder: ${folder.absolutePath}")
        }
        return printReport(ArchiveReader.read(folder).contents)
    }

    /**
     * Returns 0 when nothing is unassigned; otherwise it lists the unassigned scenarios and chains
     * on the error output and returns 1.
     */
    fun printReport(project: ArchiveContents): Int {
        project.suites.forEach { suite ->
            onOutput("${suite.name}: ${SuiteRunBuilder.runsFor(suite, project).size} items")
        }
        val missing = SuiteRunBuilder.unassigned(project)
        if (missing.isEmpty()) {
            onOutput("Every scenario and chain is in a suite.")
            return 0
        }
        onError("${missing.size} not in any suite:")
        missing.forEach { ref ->
            val name = when (ref.kind) {
                RunKind.SCENARIO -> project.scenarios.firstOrNull { it.id == ref.id }?.name?.let { "scenario $it" }
                RunKind.CHAIN -> project.chains.firstOrNull { it.id == ref.id }?.name?.let { "chain $it" }
            }
            onError("  $name")
        }
        return 1
    }
}
