/*
 * Turns suite definitions into run references against the archive's scenarios and chains: a
 * suite's known runs in suite order, or every run that no suite lists.
 */
package app.zephyr

/** Expands suites into the runs they name and finds the scenarios and chains in no suite. */
object SuiteRunBuilder {
    fun findSuite(contents: ArchiveContents, name: String): Suite? =
        contents.suites.firstOrNull { it.name == name }

    /** The suite's runs that name a scenario or chain the project has, in suite order. */
    fun runsFor(suite: Suite, contents: ArchiveContents): List<RunRef> {
        val known = allRuns(contents).toHashSet()
        // References to a missing scenario or chain are dropped; duplicates in the suite are kept.
        return suite.runs.filter { it in known }
    }

    /** Every scenario, then every chain, that no suite names. */
    fun unassigned(contents: ArchiveContents): List<RunRef> {
        val assigned = contents.suites.flatMapTo(HashSet()) { it.runs }
        return allRuns(contents).filterNot { it in assigned }
    }

    private fun allRuns(contents: ArchiveContents): List<RunRef> =
        contents.scenarios.map { RunRef(RunKind.SCENARIO, it.id) } +
            contents.chains.map { RunRef(RunKind.CHAIN, it.id) }
}
