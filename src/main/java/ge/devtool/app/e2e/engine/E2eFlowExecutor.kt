package ge.devtool.app.e2e.engine

import app.zephyr.Artifact
import app.zephyr.ArtifactSink
import app.zephyr.ExecutionResult
import app.zephyr.FlowItem
import app.zephyr.FlowResult
import app.zephyr.Interruption
import app.zephyr.ItemState

// Runs the commands of one built flow on a driver and reports every step as an event.
class E2eFlowExecutor(
    private val clock: () -> Long?,
    private val isCancelled: () -> Boolean,
    private val interruption: Interruption,
    private val addSecrets: (Collection<String>) -> Unit,
    private val redact: (String) -> String,
    private val artifacts: ArtifactSink,
) {
    fun execute(
        scenarioId: String,
        unit: FlowResult,
        context: FlowItem,
        sandbox: ItemState,
        environment: MutableMap<String, String> = mutableMapOf(),
        onStepFinished: (Artifact) -> Unit,
    ): ExecutionResult = throw NotImplementedError("issue 3: flow executor")
}
