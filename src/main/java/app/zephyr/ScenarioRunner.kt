package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor

// Runs a scenario through SessionRunner: collects the units' results and the failed commands.
class ScenarioRunner(
    private val scenarioId: String,
    private val scenario: FlowNode,
    private val context: FlowItem,
    private val executor: E2eFlowExecutor,
    private val flowFor: (FlowSource, String) -> FlowResult,
    private val cancelled: () -> Boolean,
    // The run's values (--env and the device's stored values) that the flows read as ${NAME}.
    private val initialEnvironment: Map<String, String> = emptyMap(),
    // Told of each unit outcome as the walker reports it.
    private val onOutcome: (UnitOutcome) -> Unit = {},
    // The watchers of a scenario on this device, handed to every step of its units.
    private val watchers: (FlowMeta) -> StepContext? = { null },
) {
    // Returns the units' results and the run's failed commands.
    fun run(
        state: ItemState,
        onArtifact: (FlowResult, Artifact) -> Unit,
    ): ScenarioWalkResult {
        // Filled through the walker's emit callback in the order the walker emits, and returned as
        // is.
        val outcomes = mutableListOf<UnitOutcome>()
        val failures = mutableListOf<ScenarioFailure>()
        // One map is shared by the walker as its environment and by every executeUnit call, so
        // both work on the same entries.
        val environment = LinkedHashMap(initialEnvironment)

        val walker = SessionRunner(
            sessionFactory = flowFor,
            runUnit = { unit, stepContext -> executeUnit(unit, stepContext, state, environment, failures, onArtifact) },
            eventSink = { outcome ->
                outcomes.add(outcome)
                onOutcome(outcome)
            },
            cancelCheck = cancelled,
            watchersOf = watchers,
            environment = environment,
        )

        state.setEnabled(false)

        walker.run(scenario)

        return ScenarioWalkResult(
            outcomes = outcomes,
            failures = failures,
        )
    }

    // Runs one unit of the scenario; every failed command (StepErrorEvent) goes into failures
    // with the number of its step in the unit.
    private fun executeUnit(
        unit: FlowResult,
        stepContext: StepContext?,
        state: ItemState,
        environment: MutableMap<String, String>,
        failures: MutableList<ScenarioFailure>,
        onArtifact: (FlowResult, Artifact) -> Unit,
    ): UnitRunResult {
        // Maps a command's engine id to its step number in the unit (1-based), to place a failure.
        val stepIndexByCommandId = unit.commands.mapIndexed { index, command ->
            command.id to index + 1
        }.toMap()
        val result = executor.execute(
            scenarioId = scenarioId,
            unit = unit,
            context = context,
            driver = state,
            environment = environment,
            watchers = stepContext,
            onStepFinished = { artifact ->
                onArtifact(unit, artifact)
                if (artifact is StepErrorEvent) {
                    // Falls back to the id prefix before "-nested", so a nested command's failure
                    // maps to its parent's step. For example, "c3-nested-1" looks up "c3", which
                    // gives 3 if c3 is the unit's third command. The index stays null when neither
                    // id is in the unit.
                    val stepIndex = stepIndexByCommandId[artifact.commandId]
                        ?: stepIndexByCommandId[artifact.commandId.substringBefore("-nested")]
                    // onArtifact has already been called for this artifact, so listeners see every
                    // artifact, failed or not, before the failure is recorded.
                    failures += ScenarioFailure(
                        unitId = unit.scope.unitId,
                        stepIndex = stepIndex,
                        commandId = artifact.commandId,
                        message = artifact.message,
                    )
                }
            },
        )

        // Uses unit.id here, while failures use unit.scope.unitId.
        return UnitRunResult(
            unitId = unit.id,
            label = unit.label,
            origin = unit.origin,
            slicePath = context.slicePath,
            sandboxKey = context.sandboxKey,
            status = result.status,
        )
    }
}
