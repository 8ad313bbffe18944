/*
 * Measures mutations across a suite's assignments. It merges each run's per-platform assignments,
 * then splits each run into tasks by platform and, under the EACH split, by device. The tasks of
 * one run go in parallel before the next run starts. A task with a run kind measures a scenario or
 * chain as a whole, otherwise it measures each loose flow on its own. A shared stop check combines
 * cancellation with the optional time budget. Every progress event goes through onEvent, which
 * logs it and forwards it to coverageSink. exitCode turns the collected report into an exit
 * status.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor

/**
 * The mutation check of a whole suite (--mutate): for each run and platform, one baseline and its
 * breaks, shared by the devices (split) or run on each (each), within the time budget; scenarios
 * through [ScenarioMutationRunner], flows through [MutationRunner]. Progress goes to [coverageSink].
 */
class SuiteMutationRunner(
    private val executor: E2eFlowExecutor,
    private val plan: MutationCliOptions,
    private val isCancelled: () -> Boolean,
    private val log: (String) -> Unit,
    private val coverageSink: (FlowEvent) -> Unit,
    // The run's values (--env, the mock server's URL, the device's stored values) per session.
    private val environmentFor: (FlowItem) -> Map<String, String>,
) {
    /**
     * One options value is attached to every unit and scenario report this runner produces,
     * including reports of units that were not measured.
     */
    private val options = ReportOptions(plan.maxMutants, plan.budgetMs, plan.split)

    fun run(
        suite: FlowSuite,
        storesBySession: Map<String, ItemState>,
        assignments: List<RunAssignment>,
        stepFactory: (FlowSource, String, FlowItem) -> FlowResult,
    ): MutationReport {
        // The budget in milliseconds becomes an absolute nanoTime deadline; e.g. 60000 ms ends
        // 60_000_000_000 ns after the call. With no budget the deadline is null and never expires.
        val deadline = plan.budgetMs?.let { System.nanoTime() + it * 1_000_000L }
        // Read afresh on every call, so the budget can run out midway through a run; units checked
        // after that point are reported as not run.
        val budgetUsed = { deadline != null && System.nanoTime() > deadline }
        // The single stop condition handed to both the flow and the scenario mutation runners.
        val stop = { isCancelled() || budgetUsed() }
        val flows = ArrayList<UnitResult>()
        val scenarios = ArrayList<ReportBuilder>()
        // A run's assignments (one per platform) are measured together.
        val runs = assignments.groupBy { it.index }.values.map { it.first().copy(sessions = it.flatMap(RunAssignment::sessions)) }
        // Runs go one after another; only the tasks within one run execute in parallel.
        for (assignment in runs) {
            // One measurement per platform (each its own baseline), or per device under `each`; they
            // all run at once, and their reports keep this order.
            val tasks = ArrayList<() -> MutationReport>()
            // Sessions of every merged assignment are grouped by device kind, so each platform
            // gets its own baseline.
            val platforms = assignment.sessions.groupBy { it.kind }
            for ((kind, items) in platforms) {
                // Only sessions with a driver state can be used; the others are dropped, and a
                // platform is logged and skipped only when none remain.
                val drivers = items.mapNotNull { item -> storesBySession[item.id]?.let { item to it } }
                if (drivers.isEmpty()) {
                    log("[mutate] ${assignment.run.name}: no ${kind.name.lowercase()} device to run on")
                    continue
                }
                // split: the platform's devices share one baseline's breaks; each: every device
                // measures the run on its own.
                val groups = if (plan.split == MutationSplit.EACH) drivers.map { listOf(it) } else listOf(drivers)
                for (group in groups) {
                    // The tag tells apart reports of the same run. It holds the device name when
                    // EACH yields several groups, otherwise the lowercased kind when the run spans
                    // several platforms, otherwise nothing.
                    val tag = when {
                        groups.size > 1 -> " [${DeviceTarget.create(group[0].first, group[0].second).displayName}]"
                        platforms.size > 1 -> " [${kind.name.lowercase()}]"
                        else -> ""
                    }
                    // Tasks are deferred lambdas that the parallel mapper starts. A run with a
                    // kind yields one scenario report, and a run without one yields a report per
                    // flow.
                    tasks.add(
                        if (assignment.run.kind != null) {
                            { MutationReport(emptyList(), listOf(measureScenario(suite, assignment, kind, group, tag, stop, budgetUsed, stepFactory))) }
                        } else {
                            { MutationReport(measureFlows(assignment, group, tag, stop, budgetUsed, stepFactory)) }
                        },
                    )
                }
            }
            // Unit and scenario reports build up across all runs in two separate lists.
            for (outcome in ParallelMapper.mapParallel(tasks) { it() }) {
                flows += outcome.units
                scenarios += outcome.scenarios
            }
        }
        // Logged once at the end, and only when the deadline has passed by then. The !! cannot
        // fail here because budgetUsed is true only when a budget is set.
        if (budgetUsed()) log("[mutate] the --mutate-budget of ${formatSeconds(plan.budgetMs!! * 1_000_000L)} ran out: breaks not started then were not run")
        return MutationReport(flows, scenarios)
    }

    /** Each flow of a loose-flow run: its own baseline and breaks. */
    private fun measureFlows(
        assignment: RunAssignment,
        group: List<Pair<FlowItem, ItemState>>,
        tag: String,
        stop: () -> Boolean,
        budgetUsed: () -> Boolean,
        stepFactory: (FlowSource, String, FlowItem) -> FlowResult,
    ): List<UnitResult> = assignment.run.units.mapIndexedNotNull { index, source ->
        val anchor = group.first().first
        // Each flow is built against the group's first session; a RuntimeException while building
        // becomes a not-measured report, and the other flows continue.
        val built = try {
            stepFactory(source, source.name, anchor)
        } catch (e: RuntimeException) {
            // Without an exception message the class's simple name is the reason, or an empty
            // string when that is missing too.
            return@mapIndexedNotNull notMeasured(source.name + tag, e.message ?: e::class.simpleName.orEmpty())
        }
        // The tag is appended so that parallel reports of the same flow stay distinguishable.
        val unit = if (tag.isEmpty()) built else built.copy(name = built.name + tag)
        when {
            // A flow is left out only when neither its source name nor its tagged name passes the
            // unit filter; mapIndexedNotNull then drops the null, so it gets no report at all.
            !plan.isBreakAllowed(index, source.name) && !plan.isBreakAllowed(index, unit.name) -> {
                log("[mutate] ${unit.name}: not in --mutate-units, not measured")
                null
            }
            // Checked per flow, so once the budget runs out or the run is cancelled, the remaining
            // flows get not-run reports instead of vanishing.
            budgetUsed() || isCancelled() -> notMeasured(unit.name, notRun(budgetUsed))
            else -> MutationRunner(
                assignment.run.id,
                unit,
                targets(group, unit.appId),
                executor,
                log,
                stop,
                ::onEvent,
                group.size > 1,
                options,
                environmentFor,
            ).mutate(plan.maxMutants, plan.channels, plan.ignore)
        }
    }

    /** A scenario or chain, measured as a whole: one baseline walk, every break re-runs all units. */
    private fun measureScenario(
        suite: FlowSuite,
        assignment: RunAssignment,
        kind: DeviceKind,
        group: List<Pair<FlowItem, ItemState>>,
        tag: String,
        stop: () -> Boolean,
        budgetUsed: () -> Boolean,
        stepFactory: (FlowSource, String, FlowItem) -> FlowResult,
    ): ReportBuilder {
        val run = assignment.run
        val label = run.name + tag
        // A scenario whose turn comes after the budget ran out, or after cancellation, still gets
        // an empty report that carries the reason.
        if (budgetUsed() || isCancelled()) {
            return ReportBuilder.forScenario(label, emptyList()).copy(failureReason = notRun(budgetUsed), reportOptions = options)
        }
        val anchor = group.first().first
        // Built flows are cached by source id. A failed build stores null, which getOrPut treats
        // as absent, so that source is built and logged again on the next request.
        val built = HashMap<String, FlowResult?>()
        val planSteps: (FlowSource) -> FlowResult? = { source ->
            built.getOrPut(source.id) {
                try {
                    stepFactory(source, source.name, anchor)
                } catch (e: RuntimeException) {
                    log("[mutate] $label: ${source.name}: ${e.message}")
                    null
                }
            }
        }
        // The app id comes from the first unit that builds with one. Failing that, it comes from
        // the first suite result of the same device kind, unless that id is blank or "*".
        val appId = run.units.firstNotNullOfOrNull { planSteps(it)?.appId }
            ?: suite.results.firstOrNull { it.kind == kind }?.appId?.takeIf { it.isNotBlank() && it != "*" }
        // Every target device gets its own ScenarioRunner, whose step factory builds flows against
        // that device's session and whose environment is that session's values.
        return ScenarioMutationRunner(
            label,
            run.units,
            targets(group, appId),
            { target ->
                ScenarioRunner(
                    run.id, run, target.source, executor, { source, name -> stepFactory(source, name, target.source) }, stop,
                    environmentFor(target.source),
                )
            },
            planSteps,
            appId,
            kind,
            log,
            stop,
            ::onEvent,
            group.size > 1,
            options,
        ).run(plan).scenario
    }

    /**
     * Each target pairs a session with its driver state and a DeviceConfig for the given app id,
     * which may be null.
     */
    private fun targets(group: List<Pair<FlowItem, ItemState>>, appId: String?): List<DeviceTarget> =
        group.map { (item, store) -> DeviceTarget(item, store, DeviceConfig(item, store, appId)) }

    /** Why a flow or scenario was not run: the budget ran out, else the run was stopped. */
    private fun notRun(budgetUsed: () -> Boolean): String =
        if (budgetUsed()) "not run: the --mutate-budget ran out" else "not run: the run was stopped"

    /**
     * Not-measured units carry empty coverage and no results, so they add nothing to a score; when
     * a minimum is set, their error still makes exitCode return 1.
     */
    private fun notMeasured(name: String, reason: String): UnitResult {
        log("[mutate] $name: $reason")
        return ReportEncoder.unitResult(name, CheckSet(name, emptyList(), emptyList()), emptyList(), emptyList())
            .copy(error = reason, reportOptions = options)
    }

    /** Prints the baseline's progress and each unit's score, and passes every event on. */
    private fun onEvent(event: FlowEvent) {
        // The device suffix appears only on baseline lines; finish lines print the name alone.
        val on = event.device?.let { " [$it]" } ?: ""
        when (event) {
            is FlowEvent.BaselineStarted -> log("[mutate] ${event.flowName}$on: baseline run")
            is FlowEvent.BaselineStep -> log("[mutate] ${event.flowName}$on: baseline ${event.index}/${event.total} ${event.command}")
            is FlowEvent.FlowFinished -> log("[mutate] ${event.flowName}: ${scoreLine(event.report.error, event.report.results)}")
            is FlowEvent.ScenarioFinished -> log(
                "[mutate] scenario ${event.flowName}: " +
                    scoreLine(event.report.failureReason, event.report.units.flatMap { it.results }),
            )
            else -> Unit
        }
        // Every event is forwarded, including those that were not logged.
        coverageSink(event)
    }

    /**
     * The score is an integer percentage of caught over caught plus missed, rounded down; e.g. 2
     * caught of 3 prints "score 66%".
     */
    private fun scoreLine(error: String?, results: List<MutationResult>): String {
        if (error != null) return "not measured: $error"
        val (caught, scored) = score(results)
        return if (scored == 0) "no score ($caught of 0 breaks caught)" else "score ${caught * 100 / scored}% ($caught of $scored breaks caught)"
    }

    companion object {
        /**
         * 1 when [minScore] is set and a flow or scenario scores below it, or could not be
         * measured; else 0. The score is the share of caught breaks among caught and missed
         * ones; a flow with none of those has no score and passes.
         */
        fun exitCode(report: MutationReport, minScore: Int?): Int {
            // Without a minimum the exit code is always 0, even when units could not be measured.
            if (minScore == null) return 0
            // Flows and scenarios become pairs of an error and the units it covers, so that one
            // check serves both.
            val flows = report.units.map { it.error to listOf(it) }
            val scenarios = report.scenarios.map { it.failureReason to it.units }
            val failing = (flows + scenarios).any { (error, units) ->
                error != null || units.any { it.error != null } || isBelow(units.flatMap { it.results }, minScore)
            }
            return if (failing) 1 else 0
        }

        /**
         * Compares in integers without dividing; e.g. a minimum of 70 with 2 of 3 caught tests 200
         * < 210, which is below. With no scored breaks nothing is below.
         */
        private fun isBelow(results: List<MutationResult>, minScore: Int): Boolean {
            val (caught, scored) = score(results)
            return scored > 0 && caught * 100 < minScore * scored
        }

        /** The caught breaks and the scored ones (caught or missed). */
        private fun score(results: List<MutationResult>): Pair<Int, Int> {
            // Only CAUGHT and MISSED count; any other verdict changes neither number.
            val caught = results.count { it.verdict == BreakVerdict.CAUGHT }
            return caught to caught + results.count { it.verdict == BreakVerdict.MISSED }
        }
    }
}
