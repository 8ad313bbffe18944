package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor

/**
 * The mutation check of a whole suite (--mutate): for each run and platform, one baseline and its
 * breaks, shared by the devices (split) or run on each (each), within the time budget; scenarios
 * through [MutationRunner2], flows through [MutationRunner]. Progress goes to [coverageSink].
 */
class SuiteMutationRunner(
    private val executor: E2eFlowExecutor,
    private val plan: MutationCliOptions,
    private val isCancelled: () -> Boolean,
    private val log: (String) -> Unit,
    private val coverageSink: (FlowEvent) -> Unit = {},
) {
    fun run(
        suite: FlowSuite,
        flowsByName: Map<String, ItemState>,
        steps: List<RunAssignment>,
        stepFactory: (FlowSource, String, FlowItem) -> FlowResult,
    ): MutationReport = throw NotImplementedError("issue 9: mutation check of a suite")

    companion object {
        /**
         * 1 when [minScore] is set and a flow or scenario scores below it, or could not be
         * measured; else 0. The score is the share of caught breaks among caught and missed
         * ones; a flow with none of those has no score and passes.
         */
        fun exitCode(report: MutationReport, minScore: Int?): Int {
            if (minScore == null) return 0
            val flows = report.units.map { it.error to listOf(it) }
            val scenarios = report.scenarios.map { it.failureReason to it.units }
            val failing = (flows + scenarios).any { (error, units) ->
                error != null || units.any { it.error != null } || isBelow(units.flatMap { it.results }, minScore)
            }
            return if (failing) 1 else 0
        }

        private fun isBelow(results: List<MutationResult>, minScore: Int): Boolean {
            val caught = results.count { it.verdict == BreakVerdict.CAUGHT }
            val scored = caught + results.count { it.verdict == BreakVerdict.MISSED }
            return scored > 0 && caught * 100 < minScore * scored
        }
    }
}
