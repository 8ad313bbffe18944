package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

/** A watcher flow built for one device: its name, the label its hits carry, and its steps. */
data class ResolvedScenario(
    val name: String,
    val label: String? = null,
    val steps: List<E2eCommand>,
)
