package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowInput

/** What [StepSource.build] compiles: the flows, the schedule, the platforms and devices, and the run's settings. */
data class FlowRequest(
    val runId: String,
    val flows: List<E2eFlowInput>,
    val mode: FlowOptions,
    val platform: List<DeviceKind>,
    val devices: List<ArtifactInfo> = emptyList(),
    val resourcesRoot: String? = null,
    val env: Map<String, String> = emptyMap(),
    val filterTag: String? = null,
    val appId: String? = null,
)
