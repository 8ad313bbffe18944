package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

/** A built, runnable flow for one platform: its commands, app id (and `--app-id`, which every launchApp starts) and timeout. */
data class FlowResult(
    val id: String,
    val name: String,
    val kind: DeviceKind,
    val source: FlowSource,
    val commands: List<E2eCommand>,
    val appId: String? = null,
    val appIdOverride: String? = null,
    val timeoutMs: Long? = null,
    val label: String? = null,
    val origin: String? = null,
    val scope: Scope = Scope(id),
) {
    /** The unit of a scenario the flow belongs to. */
    data class Scope(val unitId: String)
}
