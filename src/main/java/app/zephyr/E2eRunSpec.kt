package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor

/**
 * Bundles what one run needs: flows keyed by name, step assignments, a step factory and an
 * executor.
 */
class E2eRunSpec(
    val flowsByName: Map<String, ItemState>,
    val steps: List<RunAssignment>,
    val stepFactory: (source: FlowSource, flowName: String, step: FlowItem) -> FlowResult,
    val executor: E2eFlowExecutor,
    // The run's values per session (--env, the mock server's URL, the device's stored values).
    val environmentFor: (FlowItem) -> Map<String, String>,
)
