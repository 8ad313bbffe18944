package app.zephyr

/** A compiled suite: its run id, schedule, device sessions and the built flows per platform. */
data class FlowSuite(
    val runId: String,
    val mode: FlowOptions,
    val items: List<FlowItem>,
    val results: List<FlowResult>,
)
