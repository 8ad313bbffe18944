package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.MockSelection
import ge.devtool.app.model.NetworkMock

/** Checks that the mocks a run picks are available and decides whether mocks are applied. */
object MockChecker {
    /**
     * Returns whether mocks should be applied: false with `--no-mocks`, the
     * `--with-mocks` flag when no run picks mocks, otherwise true. Throws when a
     * picked group or rule is missing from [input].
     */
    fun checkMocks(options: CliOptions, runs: List<FlowNode>, input: Input): Boolean {
        // --no-mocks wins before any pick is checked, so missing mocks never fail a run that uses
        // it.
        if (options.noMocks) return false
        val mockRuns = runs.filter { it.refs.isNotEmpty() }
        // When no run picks anything, mocks apply only if --with-mocks was given.
        if (mockRuns.isEmpty()) return options.withMocks
        val missing = missingMockMessage(mockRuns, input)
        // The message has no closing period, so this tail finishes its last sentence.
        if (missing != null) throw CliArgumentException("$missing, or run with --no-mocks.")
        return true
    }

    /**
     * A message naming the first picked group (or else rule) that is not in
     * [input], with a count of the rest, or null when every pick is present.
     */
    private fun missingMockMessage(runs: List<FlowNode>, input: Input): String? {
        // Hash sets keep each pick lookup constant-time.
        val groupIds = input.groups.map { it.id }.toHashSet()
        val ruleIds = input.rules.map { it.id }.toHashSet()
        val missingGroups = runs.flatMap { run ->
            MockSelection.groups(run.refs).filterNot { it in groupIds }.map { run.name to it }
        }
        val missingRules = runs.flatMap { run ->
            MockSelection.rules(run.refs).filterNot { it in ruleIds }.map { run.name to it }
        }
        // Every missing pick past the one named is counted, groups and rules alike, once per run
        // that picks it. Two missing groups and one missing rule give "(and 2 more)".
        val extra = missingGroups.size + missingRules.size - 1
        val tail = if (extra > 0) " (and $extra more)" else ""
        // A missing group is named ahead of any missing rule.
        return when {
            missingGroups.isNotEmpty() ->
                "\"${missingGroups.first().first}\" selects the mock group \"${missingGroups.first().second}\", " +
                    "which isn't in ${input.source.where}$tail. ${input.source.groupRemedy}"
            missingRules.isNotEmpty() ->
                "\"${missingRules.first().first}\" picks the mock rule \"${missingRules.first().second}\", " +
                    "which isn't in ${input.source.where}$tail. ${input.source.ruleRemedy}"
            else -> null
        }
    }

    /** Where picked mocks resolve and how to fix a missing one. */
    data class Source(val where: String, val groupRemedy: String, val ruleRemedy: String)

    val projectSource = Source(
        where = "the project's mocks/ folder",
        groupRemedy = "In Dev Scenario, choose Track in Git on the group (Network › Groups) and commit mocks/",
        ruleRemedy = "In Dev Scenario, a picked rule in no group is saved to mocks/ by itself; " +
            "for one in a group choose Track in Git on its group (Network › Groups); then commit mocks/. " +
            "A rule that was removed is dropped in the scenario's Pick rules…",
    )

    val bundleSource = Source(
        where = "the bundle",
        groupRemedy = "Export the bundle again from Dev Scenario",
        ruleRemedy = "Export the bundle again from Dev Scenario",
    )

    /** The groups and rules a run's picks are checked against. */
    data class Input(val groups: List<MockGroup>, val rules: List<NetworkMock>, val source: Source)
}
