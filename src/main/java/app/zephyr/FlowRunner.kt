/*
 * Turns a suite's runs into device-session assignments, executes them concurrently and gathers one
 * UnitRunResult per flow unit. assignRuns comes first, and its assignments feed runPlan, which
 * puts them in a SuiteScheduler and starts one worker per planned session through ParallelMapper.
 * Each worker repeats runAssignment, whose attempts (runOnce) run a ScenarioRunner inside the
 * run's mock session and route its artifacts and unit outcomes through a fresh UnitTracker.
 * Workers share unitIndex and firstFailure, so one session's failure stops the others from taking
 * new runs, and runPlan reports whatever is left as skipped.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Drives a whole run: assigns runs to device sessions, runs them on the opened drivers and collects
 * per-unit results.
 *
 * A run (a loose flow file, a scenario or a chain) is assigned once per platform to the sessions of
 * that platform, which share it through one queue ([SuiteScheduler]); with [FlowOptions.ALL] it is
 * assigned to every session. Each session runs on its own thread and takes runs from its queues
 * until they are empty; a failed run is tried again as a whole on the same session up to
 * `--retries` more times, and with `--fail-fast` no session starts another run after the first
 * failure, so the runs left are reported skipped.
 */
class FlowRunner(
    private val suite: FlowSuite,
    private val compiler: StepSource,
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
    /** Builds each scenario's watchers once per device kind; a watcher flow that doesn't build is logged and left out. */
    private val watchers = ScenarioResolver(suite.runId, compiler, cli, log)

    /** Position of the next finished unit in the time-per-unit table. */
    private val unitIndex = AtomicInteger(0)

    /** Holds the name of the first failed run under --fail-fast. */
    private val firstFailure = FirstValueCapture(cli.suite.failFast) { name ->
        log("[fail-fast] $name failed: no device starts another run")
    }

    /**
     * Prepares the items of every run and assigns each run its device sessions: per platform the
     * run suits, one assignment shared by that platform's sessions, or with [FlowOptions.ALL] one
     * per session. Each run keeps only its built flows (--filter-tag); a run with none is left
     * out; when that leaves nothing to run, the run fails as a usage error.
     */
    fun assignRuns(runs: List<FlowNode>): List<RunAssignment> {
        val built = suite.results.map { it.id }.toSet()
        val assignments = mutableListOf<RunAssignment>()
        runs.forEachIndexed { index, whole ->
            val run = filterTree(whole) { it.id in built }
            // A null run had none of its flows built; the reason is logged only when --filter-tag
            // is set.
            if (run == null) {
                cli.filterTag?.let { log("[filter-tag] ${whole.name} left out: none of its flows is tagged $it") }
                return@forEachIndexed
            }
            // An ANY run matches every session, while an ANDROID or IOS run matches only sessions
            // of that kind.
            val sessions = suite.items.filter { it.kind.suits(run.platform) }
            // E.g. two Android sessions and one iOS session with an ANY run: ALL gives three
            // single-session assignments, and any other mode gives two, with the Android pair
            // sharing one.
            if (suite.mode == FlowOptions.ALL) {
                sessions.forEach { assignments += RunAssignment(index, run, listOf(it)) }
            } else {
                sessions.groupBy { it.kind }.values.forEach { assignments += RunAssignment(index, run, it) }
            }
        }
        // Only an empty result caused by --filter-tag is a usage error; runs with no matching
        // session, or an empty run list, just give no assignments.
        if (assignments.isEmpty() && runs.isNotEmpty() && cli.filterTag != null) {
            throw IllegalArgumentException("No flow is tagged ${cli.filterTag} (--filter-tag): nothing to run.")
        }
        return assignments
    }

    /**
     * Runs every assignment on the drivers opened per item id, the sessions at once. Results are
     * in run order, then session order; runs left over (fail-fast, cancel) are reported skipped.
     */
    fun runPlan(runs: List<RunAssignment>, drivers: Map<String, ItemState>): List<AssignmentResult> {
        // Workers take from the shared queues until takeNext returns null or stopped() turns true;
        // a run already under way finishes first.
        val scheduler = SuiteScheduler(runs)
        val ran = ParallelMapper.mapParallel(scheduler.planned) { item ->
            val driver = drivers[item.id] ?: throw IllegalStateException("No driver was opened for session ${item.id}")
            buildList {
                while (!stopped()) {
                    val next = scheduler.takeNext(item) ?: break
                    add(runAssignment(next, item, driver))
                }
            }
        }.flatten()
        // Runs left over after the workers end are blamed on the fail-fast run when one was
        // captured, else on cancellation.
        val reason = firstFailure.capturedValue?.let { "--fail-fast: $it failed" } ?: "run cancelled"
        val skipped = scheduler.remaining().map { skipAssignment(it, reason) }
        // Results are sorted by the run's input position, then by the session's position in
        // suite.items.
        val order = suite.items.withIndex().associate { it.value.id to it.index }
        return (ran + skipped).sortedWith(compareBy({ it.index }, { order[it.session.id] }))
    }

    /**
     * Builds the runnable flow of [source] under [flowName] for [item]'s platform: the suite's
     * built flow when its text is the same, else [source] compiled now.
     */
    fun flowFor(source: FlowSource, flowName: String, item: FlowItem): FlowResult {
        // The prebuilt flow is reused only when id, device kind and text all match; otherwise the
        // source is compiled now with --app-id and given the CLI timeout.
        val built = suite.results.firstOrNull { it.id == source.id && it.kind == item.kind && it.source.content == source.content }
            ?: compiler.compile(
                E2eFlowInput(source.id, source.name, source.content, sourcePaths[source.id]),
                item.kind,
                cli.appId,
            ).copy(timeoutMs = cli.timeoutMs)
        // Only the name changes, so a reused flow shows up under the caller's step name.
        return built.copy(name = flowName)
    }

    /**
     * This is checked before each new run is taken, not during a run.
     */
    private fun stopped(): Boolean = firstFailure.capturedValue != null || cli.isCancelled()

    // Runs [assignment] on [item] until it passes or its attempts are used up; the last one counts.
    private fun runAssignment(assignment: RunAssignment, item: FlowItem, driver: ItemState): AssignmentResult {
        val run = assignment.run
        // maxAttempts counts the first try, e.g. 3 means up to two retries of the whole run.
        val maxAttempts = cli.suite.attemptCount
        var attempt = 1
        var result = runOnce(run, item, driver, attempt, maxAttempts)
        // Cancellation stops retrying but keeps the last failed result.
        while (!result.passed && attempt < maxAttempts && !cli.isCancelled()) {
            attempt++
            log("[retry] ${run.name} on ${item.name}: attempt $attempt of $maxAttempts")
            // Each retry announces itself with an AttemptEvent and a StartEvent carrying the
            // previous attempt's status, before the new attempt's own events.
            emit(AttemptEvent)
            emit(StartEvent(attempt, maxAttempts, run.name, result.status))
            result = runOnce(run, item, driver, attempt, maxAttempts)
        }
        // The run-level FinishEvent appears only when retries were possible, e.g. attempt 2 of 3
        // after a pass on the second try.
        if (maxAttempts > 1) {
            emit(FinishEvent(result.status, attempt, maxAttempts, run.id, run.name))
        }
        // This is set only after the retries, so a run that passes on a later attempt never stops
        // the other sessions under --fail-fast.
        if (!result.passed) firstFailure.capture(run.name, StepState.VALUE)
        // exitCode treats a STOPPED outcome as a failed assignment.
        return AssignmentResult(
            index = assignment.index,
            session = item,
            outcome = if (result.passed) StepState.SUCCEEDED else StepState.STOPPED,
            units = result.units,
        )
    }

    private class Attempt(val passed: Boolean, val units: Map<String, UnitRunResult>) {
        /**
         * Gives the status for the retry StartEvent and the FinishEvent: PASSED, else CANCELLED
         * when any unit was cancelled, else FAILED.
         */
        val status: StepStatus
            get() = when {
                passed -> StepStatus.PASSED
                units.values.any { it.status == StepStatus.CANCELLED } -> StepStatus.CANCELLED
                else -> StepStatus.FAILED
            }
    }

    // One attempt of [run] on [item], inside the mock scope the run picks.
    private fun runOnce(run: FlowNode, item: FlowItem, driver: ItemState, attempt: Int, maxAttempts: Int): Attempt {
        // With several sessions the stream tells which device runs what.
        if (suite.items.size > 1) {
            // The attempt suffix shows only when retries are allowed.
            val tries = if (maxAttempts > 1) " (attempt $attempt of $maxAttempts)" else ""
            emit(LogEvent("session ${item.id} (${item.device?.serial ?: item.name}) runs ${run.name}$tries"))
        }
        // A fresh tracker for each attempt keeps one attempt's events and results out of the next.
        val tracker = UnitTracker(run, item, driver, attempt, maxAttempts)
        // The mock session opens for the run's target groups and is ended in finally, whether the
        // walk passes, fails or is cancelled.
        val mockSession = mockFor(item)?.begin(run.targets)
        val walk = try {
            ScenarioRunner(
                scenarioId = run.id,
                scenario = run,
                context = item,
                executor = executor,
                flowFor = { flow, flowName -> flowFor(flow, flowName, item) },
                cancelled = cli.isCancelled,
                initialEnvironment = environmentFor(item),
                onOutcome = tracker::onOutcome,
                watchers = { meta -> watchers.resolve(meta, item.kind) },
            ).run(driver, tracker::onArtifact)
        } catch (e: CancellationException) {
            // Cancellation passes through untouched instead of failing the open units.
            throw e
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Exception,
        ) {
            // A run that breaks outside a step fails as a whole; its units without an end fail
            // with the reason.
            val reason = e.message ?: e.javaClass.simpleName
            log("[run] ${run.name} on ${item.name} stopped: $reason")
            // Units that already have a result from onOutcome keep it.
            tracker.failOpenUnits(reason)
            // A null walk makes the attempt fail below.
            null
        } finally {
            mockSession?.end()
        }
        val units = tracker.results()
        // Even a successful walk fails the attempt when any unit ended other than PASSED or
        // SKIPPED, which sends the run to a retry.
        val passed = walk != null && walk.isSuccessful &&
            units.values.all { it.status == StepStatus.PASSED || it.status == StepStatus.SKIPPED }
        return Attempt(passed, units)
    }

    // --env values over the device's stored values.
    fun environmentFor(item: FlowItem): Map<String, String> {
        // The stored values are copied while synchronized on the map itself; --env then wins per
        // key, e.g. stored A=1 and --env A=2 give A=2.
        val stored = deviceValues?.invoke(item)?.let { values -> synchronized(values) { values.toMap() } }.orEmpty()
        return stored + cli.envVars
    }

    // Every unit of a run not started reports skipped, on the run's first session.
    private fun skipAssignment(assignment: RunAssignment, reason: String): AssignmentResult {
        // A shared assignment reports its skipped units only once, under its first session.
        val item = assignment.sessions.first()
        val units = LinkedHashMap<String, UnitRunResult>()
        for (unit in assignment.run.units) {
            // Attempt 0 marks a unit that never started.
            emit(FinishEvent(StepStatus.SKIPPED, 0, cli.suite.attemptCount, unit.id, unit.name, skipReason = reason))
            units[unit.id] = baseResult(unit, item, assignment.run).copy(
                status = StepStatus.SKIPPED,
                skipReason = reason,
                attempts = 0,
                itemAttempts = 0,
                itemMaxAttempts = cli.suite.attemptCount,
            )
        }
        // The outcome is CONTINUE rather than STOPPED, so skipped leftovers alone don't fail
        // exitCode; the failed run that caused them does.
        return AssignmentResult(assignment.index, item, StepState.CONTINUE, units)
    }

    // What every unit result of [run] on [item] carries, whatever its end.
    private fun baseResult(unit: FlowSource, item: FlowItem, run: FlowNode): UnitRunResult {
        // The header is parsed from each unit's own text, so the label is that unit's # title,
        // dropped when blank.
        val header = FlowHeaderParser.parse(unit.content)
        // The scenario's case key is used only for a one-unit run, so a multi-step scenario
        // doesn't stamp its key on every step. scenarioName is set when the run has several units
        // or the unit isn't the run itself.
        return UnitRunResult(
            unitId = unit.id,
            status = StepStatus.QUEUED,
            label = header.title?.trim()?.ifBlank { null },
            origin = sourcePaths[unit.id],
            slicePath = item.slicePath,
            sandboxKey = item.sandboxKey,
            deviceName = item.device?.name,
            sessionId = item.id,
            deviceSerial = item.device?.serial,
            externalKey = header.key ?: run.meta?.caseKey?.takeIf { run.units.size == 1 },
            scenarioName = run.name.takeIf { run.units.size > 1 || run.id != unit.id },
        )
    }

    /** Follows the units of one attempt: forwards their events and builds their results. */
    private inner class UnitTracker(
        private val run: FlowNode,
        private val item: FlowItem,
        private val driver: ItemState,
        private val attempt: Int,
        private val maxAttempts: Int,
    ) {
        /**
         * Per-unit buffers keyed by unit id, reset at each StepStartedEvent so a repeated unit
         * starts fresh.
         */
        private val events = HashMap<String, MutableList<Artifact>>()
        /**
         * The start time comes from clock at StepStartedEvent and is null when the clock gives
         * none.
         */
        private val startedAt = HashMap<String, Long?>()
        /**
         * Holds the unit's end event with timing filled in; onOutcome reads it for duration and
         * timing.
         */
        private val ends = HashMap<String, ErrorEvent>()
        /**
         * Holds the open coverage recorders, present only when coverage is on; each is saved and
         * dropped at its unit's end.
         */
        private val recorders = HashMap<String, CoverageRecorder.FlowRecorder>()
        /**
         * Insertion order follows the first kept result of each unit.
         */
        private val results = LinkedHashMap<String, UnitRunResult>()

        // Several sessions name the device in the timing tables.
        private fun tableName(unit: FlowResult): String =
            if (suite.items.size > 1) "${unit.name} @ ${item.device?.serial ?: item.id}" else unit.name

        /**
         * Each artifact goes to the stream first, then to the collector under the table name, then
         * to the unit's coverage recorder.
         */
        fun onArtifact(unit: FlowResult, artifact: Artifact) {
            if (artifact is StepStartedEvent) {
                events[unit.id] = mutableListOf()
                startedAt[unit.id] = clock()
                coverage?.let { recorders[unit.id] = it.startSession(unit, driver) }
            }
            // getOrPut keeps any artifacts that arrive before a start.
            events.getOrPut(unit.id) { mutableListOf() } += artifact
            emit(artifact)
            collector.onEvent(tableName(unit), artifact, item.id)
            recorders[unit.id]?.record(artifact)
            // An ErrorEvent ends the unit, whatever its status.
            if (artifact is ErrorEvent) {
                recorders.remove(unit.id)?.save()
                // Timing falls back to a ResultKind named after the event, then gets this item
                // attempt's retries and the three slowest steps; attempt 2 gives retries 1.
                val timing = (artifact.timing ?: ResultKind(artifact.name)).copy(
                    retries = attempt - 1,
                    slowestSteps = slowestSteps(tableName(unit), events[unit.id].orEmpty()),
                )
                ends[unit.id] = artifact.copy(timing = timing)
                // unitIndex is shared by all sessions, so table positions follow finish order
                // across devices.
                collector.addStep(unitIndex.getAndIncrement(), tableName(unit), artifact.status, ends[unit.id])
            }
        }

        /**
         * ScenarioRunner calls this once per unit outcome; it turns the outcome into a FinishEvent
         * and a result that is passed through keep.
         */
        fun onOutcome(outcome: UnitOutcome) {
            val unit = outcome.unit
            val base = baseResult(unit, item, run)
            if (outcome.status == StepStatus.QUEUED) {
                // Announced but never started: skipped for the reason given.
                val reason = outcome.skipReason?.reason ?: "not run"
                emit(FinishEvent(StepStatus.SKIPPED, 0, outcome.maxAttempts, unit.id, unit.name, skipReason = reason))
                keep(
                    base.copy(
                        status = StepStatus.SKIPPED,
                        skipReason = reason,
                        attempts = 0,
                        maxAttempts = outcome.maxAttempts,
                        itemAttempts = attempt,
                        itemMaxAttempts = maxAttempts,
                    ),
                )
                return
            }
            val unitEvents = events[unit.id].orEmpty()
            val end = ends[unit.id]
            // Only the first failed step names the error.
            val failure = unitEvents.filterIsInstance<StepErrorEvent>().firstOrNull()
            emit(
                FinishEvent(
                    outcome.status, outcome.attempts, outcome.maxAttempts, unit.id, unit.name,
                    continueOnFailure = outcome.continued,
                ),
            )
            // The error is the first failed step as label: message; otherwise, for any status but
            // PASSED or SKIPPED, it is the name plus the lowercase status, e.g. "... failed".
            // Retries add both levels, e.g. unit attempts 2 on item attempt 3 give 1 + 2 = 3.
            keep(
                base.copy(
                    status = outcome.status,
                    label = outcome.executed?.label ?: base.label,
                    origin = outcome.executed?.origin ?: base.origin,
                    startedAt = startedAt[unit.id],
                    duration = end?.durationMs,
                    attempts = outcome.attempts,
                    maxAttempts = outcome.maxAttempts,
                    itemAttempts = attempt,
                    itemMaxAttempts = maxAttempts,
                    continued = outcome.continued,
                    error = failure?.let { "${it.label ?: it.commandId}: ${it.message}" }
                        ?: outcome.status.takeIf { it != StepStatus.PASSED && it != StepStatus.SKIPPED }
                            ?.let { "${base.name} ${it.name.lowercase()}" },
                    warnings = RunWarningArtifactSummary.fromResults(unitEvents),
                    watcherHits = RunWatcherHitSummary.summarize(unitEvents),
                    // Retries count the step's own repeats and the item's.
                    timing = end?.timing?.copy(retries = outcome.attempts - 1 + attempt - 1),
                ),
            )
        }

        // A flow met twice in one run (a chain) keeps one result: a failure outranks a pass, and
        // a pass a skip.
        private fun keep(result: UnitRunResult) {
            val previous = results[result.unitId]
            // Equal ranks replace, so of two passes the later one is kept; FAILED and CANCELLED
            // outrank PASSED, which outranks SKIPPED and QUEUED.
            if (previous == null || rank(result.status) >= rank(previous.status)) results[result.unitId] = result
        }

        private fun rank(status: StepStatus): Int = when (status) {
            StepStatus.SKIPPED, StepStatus.QUEUED -> 0
            StepStatus.PASSED -> 1
            else -> 2
        }

        // After a run broke outside a step: every unit of the run without a result fails.
        fun failOpenUnits(reason: String) {
            // This walks all of run.units, so units the scenario never announced fail too.
            for (unit in run.units) {
                if (unit.id in results) continue
                results[unit.id] = baseResult(unit, item, run).copy(
                    status = StepStatus.FAILED,
                    error = reason,
                    attempts = 0,
                    itemAttempts = attempt,
                    itemMaxAttempts = maxAttempts,
                )
            }
        }

        /**
         * Returns the tracker's own map, which is read once the attempt is over.
         */
        fun results(): Map<String, UnitRunResult> = results
    }

    companion object {
        private fun DeviceKind.suits(platform: FlowPlatform): Boolean = when (platform) {
            FlowPlatform.ANY -> true
            FlowPlatform.ANDROID -> this == DeviceKind.ANDROID
            FlowPlatform.IOS -> this == DeviceKind.IOS
        }

        // The three longest steps of a unit.
        private fun slowestSteps(unitName: String, events: List<Artifact>): List<StepTimingRow> = events.mapNotNull { event ->
            when (event) {
                is StepFinishedEvent -> StepTimingRow(unitName, event.label ?: event.commandId, event.durationMs ?: 0L, MetricsMapper.metricsOf(event))
                is StepErrorEvent -> StepTimingRow(unitName, event.label ?: event.commandId, event.durationMs ?: 0L, MetricsMapper.metricsOf(event), failed = true)
                else -> null
            }
        }.sortedByDescending { it.durationMs }.take(3)

        /** 0 when every item ran through and every unit passed or was skipped, else 1. */
        fun exitCode(results: List<AssignmentResult>): Int {
            // An empty result list gives 0, and leftovers skipped by fail-fast count as passing,
            // so the exit code comes from the run that failed.
            val ok = results.all { result ->
                result.outcome != StepState.STOPPED &&
                    result.units.values.all { it.status == StepStatus.PASSED || it.status == StepStatus.SKIPPED }
            }
            return if (ok) 0 else 1
        }
    }
}
