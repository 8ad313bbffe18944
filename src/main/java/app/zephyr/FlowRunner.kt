package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor

/** Drives a whole run: assigns runs to device sessions, runs them on the opened drivers and collects per-unit results. */
class FlowRunner(
    private val suite: FlowSuite,
    private val source: StepSource,
    private val cli: CliOptions,
    private val sourcePaths: Map<String, String>,
    private val executor: E2eFlowExecutor,
    private val emit: (Artifact) -> Unit,
    private val collector: StepCollector,
    private val clock: () -> Long?,
    private val coverage: CoverageRecorder?,
    private val log: (String) -> Unit,
    private val deviceValues: ((FlowItem) -> MutableMap<String, String>)?,
    private val mockFor: (FlowItem) -> SessionFactory?,
) {
    /** Prepares the items of every run and assigns each run its device sessions. */
    fun runAllItems(runs: List<FlowNode>): List<RunAssignment> =
        throw NotImplementedError("issue 3: assign runs to device sessions")

    /** Runs every assignment on the drivers opened per item id. */
    fun runPlan(runs: List<RunAssignment>, drivers: Map<String, ItemState>): List<AssignmentResult> =
        throw NotImplementedError("issue 3: run the assignments")

    /** Builds the runnable flow of [source] under [flowName] for [item]'s platform. */
    fun resolveItem(source: FlowSource, flowName: String, item: FlowItem): FlowResult =
        throw NotImplementedError("issue 3: build a flow for an item")

    companion object {
        /** 0 when every item ran through and every unit passed or was skipped, else 1. */
        fun exitCode(results: List<AssignmentResult>): Int {
            val ok = results.all { result ->
                result.outcome != StepState.STOPPED &&
                    result.units.values.all { it.status == StepStatus.PASSED || it.status == StepStatus.SKIPPED }
            }
            return if (ok) 0 else 1
        }
    }
}
