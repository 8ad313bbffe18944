/*
 * Measures how well a scenario's checks notice breaks injected into the app. A baseline walk on
 * the first device records, per step, what its checks read and act on; these placements yield
 * check sets from which breaks are planned step by step, each excluding what earlier steps already
 * touched. The breaks then run in parallel across all devices, each on a fresh launch that carries
 * its mutation as a launch entry, while a per-step counter can stop a step's remaining breaks.
 * Results are grouped back by step into unit reports and a scenario report; an early failure
 * yields a report holding only a reason.
 */
package app.zephyr

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/** Runs the mutation pass for one scenario: a baseline walk on the first device, then every planned break
 * across the devices, and returns the per-unit and scenario reports. */
internal class ScenarioMutationRunner(
    private val label: String,
    private val steps: List<FlowSource>,
    private val devices: List<DeviceTarget>,
    private val unitFactory: (DeviceTarget) -> ScenarioRunner,
    private val planSteps: (FlowSource) -> FlowResult?,
    private val appId: String?,
    private val platform: DeviceKind,
    private val log: (String) -> Unit,
    private val cancelled: () -> Boolean,
    private val events: (FlowEvent) -> Unit,
    private val showDevice: Boolean,
    private val reportOptions: ReportOptions?,
) {
    /**
     * Position of each step by id, used for ranks and the u<n>- prefix; if two steps share an id,
     * the later index wins.
     */
    private val stepIndex: Map<String, Int> = steps.withIndex().associate { (i, s) -> s.id to i }

    /** A step chosen for mutation, with its baseline checks and the breaks planned for it. */
    private class BreakSite(val step: FlowSource, val checkSet: CheckSet, val expectation: Expectation)

    /**
     * Runs the whole mutation pipeline for one scenario and announces its finished report.
     */
    fun run(options: MutationCliOptions): ScenarioMeasurement {
        /**
         * Every early return of runMutations comes back here, so ScenarioFinished is sent for
         * failed outcomes too.
         */
        val result = runMutations(options)
        events(FlowEvent.ScenarioFinished(label, result.scenario))
        return result
    }

    private fun runMutations(options: MutationCliOptions): ScenarioMeasurement {
        // Fails before any unit is launched or recorded.
        val appId = appId ?: return failedOutcome("No appId: set it with --app-id or a launchApp step")
        // Only the first device runs the baseline; first() throws when devices is empty.
        val probe = devices.first()
        val localized = probe.store
        // Device names reach events only when showDevice is set; otherwise every device label is
        // null.
        val deviceLabel = if (showDevice) probe.displayName else null
        events(FlowEvent.BaselineStarted(label, deviceLabel))
        // The baseline's string recorder for the platform; string recording only when the text channel is selected.
        val recorder = MutationStrings(
            platform,
            options.channels.contains(MutationKind.MutationChannel.TEXT),
            log,
        )
        // The baseline walks a recording wrapper of the first device's store, while placements and
        // the later string lookup use the unwrapped store.
        val baselineStore = recorder.withRecording(localized, appId)
        val launchError = launch(baselineStore, appId)
        // A baseline that cannot launch stops the pass before any step runs.
        if (launchError != null) {
            return failedOutcome("launch failed: $launchError")
        }
        // Baseline walk; placements are recorded per step id.
        val placements = LinkedHashMap<String, PlacementBuilder>()
        // The listener fills placements as events arrive, so placements are complete only after
        // run returns.
        val result = unitFactory(probe).run(
            baselineStore,
            createStepListener(placements, localized, deviceLabel),
        )
        if (!result.isSuccessful) {
            // Falls back to a generic reason when the walk failed without listing a failure.
            val reason = result.failures.firstOrNull()?.let { describeFailure(it) }
                ?: "a unit didn't pass"
            // No breaks are planned or run when the baseline itself fails.
            return failedOutcome(reason)
        }
        // Baseline timings per read, keyed "step/read".
        val baselineTimes = LinkedHashMap<String, Long>()
        // Flattens to keys of the form "<step id>/<read>" with the baseline time.
        placements.forEach { (step, builder) -> builder.timestampsSnapshot().forEach { (r, t) -> baselineTimes["$step/$r"] = t } }
        // Strings are requested only after the baseline has run on the recording store.
        val plan = collectBreaks(placements, options, recorder.stringsFor(localized, appId))
        // Counts breaks, not sites: two sites with 3 and 4 breaks give 7.
        val points = plan.sumOf { it.expectation.breaks.size }
        // The log counts breaks and sites, while the Planned event also carries the total of
        // unchecked texts across sites.
        log("[mutate] $label: $points breaks across ${plan.size} units")
        events(FlowEvent.Planned(label, points, plan.sumOf { it.expectation.uncheckedTexts.size }, deviceLabel))
        // The break count is passed as the total so progress events count breaks, not units.
        val grouped = groupByStep(plan, points, appId, baselineTimes)
        // Relaunch every unit once the breaks are done.
        devices.forEach { launch(it.store, appId) }
        // Reports follow plan order. A site with no recorded results reports an empty list.
        val reports = plan.map { site ->
            val report = ReportEncoder.unitResult(
                site.step.name,
                site.checkSet,
                grouped[site.step.id] ?: emptyList(),
                site.expectation.uncheckedTexts,
            ).copy(reportOptions = reportOptions)
            // Each unit report is announced as it is built, in plan order, before the scenario
            // report exists.
            events(FlowEvent.FlowFinished(site.step.name, report))
            report
        }
        // The scenario report holds the same unit reports, and both levels carry reportOptions.
        return ScenarioMeasurement(
            reports,
            ReportBuilder.forScenario(label, reports).copy(reportOptions = reportOptions),
        )
    }

    /**
     * Walks steps in order while building up reads and actions; LinkedHashSet keeps first-seen
     * order and drops repeats. A site is made only for a step that has a placement and passes
     * isBreakAllowed, which gets the step's position and name.
     */
    private fun collectBreaks(
        placed: Map<String, PlacementBuilder>,
        options: MutationCliOptions,
        strings: MutationPlan,
    ): List<BreakSite> {
        val reads = LinkedHashSet<String>()
        val actions = LinkedHashSet<String>()
        val sites = ArrayList<BreakSite>()
        for ((i, step) in steps.withIndex()) {
            // Steps with no recorded placement are skipped entirely. They are never mutated and
            // add nothing to the exclusions.
            val checkSet = placed[step.id]?.buildResult() ?: continue
            if (options.isBreakAllowed(i, step.name)) {
                // The exclusions take a copy of the reads and actions gathered from earlier steps
                // only. What this step touches is added after its breaks are planned.
                sites += BreakSite(
                    step, checkSet,
                    Instrumenter.instrument(
                        checkSet,
                        MutationContext(
                            options.maxMutants,
                            options.channels,
                            options.ignore.merge(ExclusionSet(reads.toSet(), actions.toSet())),
                            strings,
                        ),
                    ),
                )
            }
            // Everything this step's checks read or act on is excluded from later steps' breaks,
            // whether or not this step was instrumented.
            val touched = checkSet.comparisons.filter { cmp ->
                cmp.kind != Verdict.IGNORED
            }.flatMap { cmp ->
                listOfNotNull(cmp.locationScope, cmp.expectedTarget)
            }
            // Comparisons marked IGNORED contribute nothing. Actions without a key from the
            // string record are dropped.
            touched.mapNotNull { it.id }.forEach { reads += it }
            // Labels are turned into keys through the string plan, so action exclusions hold
            // string keys, not raw labels.
            touched.mapNotNull { it.label }.mapNotNull { strings.keyFor(it) }.forEach {
                actions += it
            }
        }
        return sites
    }

    /** Runs every planned break across the units and groups the recorded results by step id. */
    private fun groupByStep(
        sites: List<BreakSite>,
        totalUnits: Int,
        appId: String,
        latencies: Map<String, Long>,
    ): Map<String, List<MutationResult>> {
        // One (site, mutation) pair per break, in plan order and then break order; this list fixes
        // the order in which results must come back.
        val units = sites.flatMap { site ->
            site.expectation.breaks.map { mutation ->
                site to mutation
            }
        }
        // One runner per unit.
        val runnerFor = devices.associateWith { unitFactory(it) }
        // One counter per step, shared by all units running that step's breaks.
        val stepCounters = sites.associate {
            // getValue below finds every site, since this map is built from the same sites.
            it.step.id to FailureThreshold()
        }
        // Two counters: started numbers breaks as they begin and finished as they end, so with
        // several devices finishes can come out of start order.
        val started = AtomicInteger(0)
        val finished = AtomicInteger(0)
        // The zip below pairs results with units by position, so results must come back in the
        // same order as units. A null result marks a break that was not run.
        val results = ParallelRunner.mapParallel(units, devices, { !cancelled() }) { unit, (site, mutation) ->
            // The step's counter has stopped it: the break is left out and reported as not run.
            val box = stepCounters.getValue(site.step.id)
            // Checked before the break starts. Breaks already running when the counter stops still
            // finish and are recorded.
            if (box.isThresholdReached()) {
                // Returning null both skips the break and keeps its slot in results, so the zip
                // below still lines up.
                return@mapParallel null
            }
            val deviceLabel = if (showDevice) unit.displayName else null
            // The same detail text goes to both the start and finish events of this break.
            val detail = "${MutationDescriber.describe(mutation, site.checkSet)} · ${site.step.name}"
            events(
                FlowEvent.BreakStarted(
                    label,
                    started.incrementAndGet(),
                    totalUnits,
                    mutation.operator,
                    detail,
                    deviceLabel,
                ),
            )
            // The timing covers only mutateUnit, which includes the relaunch and the walk, not the
            // event calls.
            val start = System.nanoTime()
            val result = mutateUnit(unit, runnerFor.getValue(unit), site, mutation, appId, latencies)
            // Recording every result lets the counter stop the remaining breaks of this step.
            box.recordResult(result)
            val seconds = formatSeconds(System.nanoTime() - start)
            events(
                FlowEvent.BreakFinished(
                    label,
                    finished.incrementAndGet(),
                    totalUnits,
                    result,
                    detail,
                    deviceLabel,
                ),
            )
            val badge = if (deviceLabel != null) " [$deviceLabel]" else ""
            // Locale.ROOT keeps the lowercased verdict the same under any default locale.
            val verdict = result.verdict.name.lowercase(Locale.ROOT)
            log("[mutate] $label$badge ${site.step.name} ${mutation.mutationId} ${mutation.operator.label} → $verdict · $seconds")
            result
        }
        // Each stopped step is logged once by name, separately from the total count of skipped
        // breaks below.
        stepCounters.filterValues { it.isThresholdReached() }.keys.forEach {
            log("[mutate] $label: ${stepNameOf(it)}: the app applied none of its first breaks, the rest not run")
        }
        // Breaks skipped by a step's counter: say so once.
        val stopped = results.count { it == null }
        if (stopped > 0) log("[mutate] $label: $stopped breaks not run")
        // Pair each recorded result back with its site, then group by step id.
        val grouped = LinkedHashMap<String, MutableList<MutationResult>>()
        // Skipped breaks are dropped. Entries are keyed by step id to match the lookup when
        // reports are built.
        units.zip(results).forEach { (pair, result) ->
            if (result != null) {
                // stepName holds the step id, the key used when reports are built.
                val stepName = pair.first.step.id
                grouped.getOrPut(stepName) { ArrayList() } += result
            }
        }
        // A step whose breaks were all skipped, or that had none, has no entry here; report
        // building turns that into an empty list.
        return grouped
    }

    /** Listener for the baseline walk: records placements per step and reports progress on planned commands. */
    private fun createStepListener(
        sink: MutableMap<String, PlacementBuilder>,
        store: ItemState,
        deviceLabel: String?,
    ): (FlowResult, Artifact) -> Unit {
        // Steps whose plan is null add no commands to the expected total.
        val total = steps.sumOf { planSteps(it)?.commands?.size ?: 0 }
        // A one-slot array so the returned lambda can keep a running count across calls.
        val action = intArrayOf(0)
        // Every call passes the same sink, counter, runner and fixed total to onStepEvent, so the
        // count runs across the events of all steps.
        return { step, event ->
            onStepEvent(sink, action, this, total, deviceLabel, store, step, event)
        }
    }

    /** Runs one break on [unit] and describes its outcome with the failure the walk reached. */
    private fun mutateUnit(
        unit: DeviceTarget,
        child: ScenarioRunner,
        site: BreakSite,
        mutation: Mutation,
        appId: String,
        latencies: Map<String, Long>,
    ): MutationResult {
        // Built from the step's position and the unit index in the mutation's plan: step index 1
        // with unit 3 gives 100_003, stored as the plan's targetRank.
        val rank = rankFor(site.step.id, mutation.plan.unitIndex)
        // The "u<step position>-" prefix is used only for this run. For the step at index 2 it
        // gives "u3-<id>". The returned result carries the unprefixed mutation.
        val labeled = mutation.copy(
            mutationId = "u${stepIndex.getValue(site.step.id) + 1}-${mutation.mutationId}",
            plan = mutation.plan.copy(targetRank = rank),
        )

        // A one-slot out-parameter that runStep fills from inside the lambda. After Mutator.withMutation
        // returns it holds the last stored failure, or null.
        val reached = arrayOfNulls<ScenarioFailure>(1)
        // runStep both returns the run's detail and leaves the failure it picked in reached.
        val result = Mutator.withMutation(labeled) { active ->
            runStep(unit, latencies, this, appId, child, reached, rank, active)
        }
        // Step and command come from the failure reached, not from runStep's detail, whose step
        // field holds a rank.
        val failure = reached[0]
        val outcome = result.outcome
        val step = failure?.stepIndex
        val command = failure?.commandId
        // The failing step's name, only when it isn't the mutated step itself.
        val breakPoint = failure?.unitId?.takeIf { it != site.step.id }?.let { stepNameOf(it) }
        // passed, error and retryable are kept from the outcome, while step, command and
        // breakPoint come from the failure; the mutation goes back to the unprefixed one.
        return result.copy(
            mutation = mutation,
            outcome = ResultDetail(outcome.passed, step, command, breakPoint, outcome.error, outcome.retryable),
        )
    }

    /** A failure's rank across the scenario; unknown steps and units count as 0. */
    private fun rankOf(failure: ScenarioFailure): Int = rankFor(failure.unitId, failure.stepIndex ?: 0)

    /**
     * Rank is step-major and unit-minor: step index times 100_000 plus the unit index, so step 2,
     * unit 7 gives 200_007. An unknown step id counts as step 0. Ordering across steps holds only
     * while unit indexes stay below 100_000.
     */
    private fun rankFor(stepId: String, unitIndex: Int): Int = (stepIndex[stepId] ?: 0) * UNIT_RANK + unitIndex

    /**
     * Falls back to the raw id when no step has it.
     */
    private fun stepNameOf(stepId: String): String = steps.find { it.id == stepId }?.name ?: stepId

    /**
     * Gives, for example, "<step name> step 4: <message>", where 4 is the failure's stepIndex.
     */
    private fun describeFailure(failure: ScenarioFailure): String {
        val step = stepNameOf(failure.unitId)
        // A failure without a unit index is shown as "?".
        val unit = failure.stepIndex ?: "?"
        return "$step step $unit: ${failure.message}"
    }

    /**
     * Launches the app on [localized]. Returns the failure detail, or null on success.
     */
    private fun launch(localized: ItemState, appId: String): String? = try {
        localized.launchApp(appId)
        null
    } catch (e: CancellationException) {
        // CancellationException is a RuntimeException, so it is caught and rethrown first to keep
        // cancellation from turning into a launch error.
        throw e
    } catch (e: RuntimeException) {
        log("[mutate] $label: launch failed: ${e.message}")
        // Falls back to the exception's class name when it has no message.
        e.message ?: e::class.simpleName
    }

    /**
     * A report with no units and the reason set, returned by every stop that comes before breaks
     * run.
     */
    private fun failedOutcome(reason: String): ScenarioMeasurement = ScenarioMeasurement(
        emptyList(),
        ReportBuilder.forScenario(label, emptyList()).copy(failureReason = reason, reportOptions = reportOptions),
    )

    private companion object {
        /** A step's rank stride: step-major, unit-minor. */
        private const val UNIT_RANK = 100_000

        // A step's placement is created on its first event, from that event's step and the store,
        // and every event is forwarded to it. The total shown is raised to completed[0] when more
        // planned commands arrive than were counted, so progress never runs past the total.
        private fun onStepEvent(
            placements: MutableMap<String, PlacementBuilder>,
            completed: IntArray,
            runner: ScenarioMutationRunner,
            count: Int,
            device: String?,
            store: ItemState,
            step: FlowResult,
            event: Artifact
        ) {
            val name = step.source.id
            val placement = placements.getOrPut(name) { PlacementBuilder(step, store) }
            placement.onEvent(event)
            // Only commands in the step's plan advance the progress count.
            if (event is CommandEvent && step.commands.any { it.id == event.commandId }) {
                completed[0]++
                runner.events(
                    FlowEvent.BaselineStep(
                        runner.label,
                        completed[0],
                        maxOf(count, completed[0]),
                        event.label,
                        device,
                    )
                )
            }
        }

        /** Passes each command reached during a break's walk to the store as "step/command". */
        private fun recordProbeStep(
            localized: RetryingStore,
            step: FlowResult,
            event: Artifact
        ) {
            // Only command events move the key; other events leave the last command in place.
            if (event is CommandEvent) {
                localized.setLastKey(step.source.id + "/" + event.commandId)
            }
        }

        /**
         * Runs one mutation on a fresh launch of [unit] and stores the failure it reached into [reached]:
         * the first one ranked at or past [rank], else the first one at all.
         */
        private fun runStep(
            unit: DeviceTarget,
            latencies: Map<String, Long>,
            runner: ScenarioMutationRunner,
            appId: String,
            child: ScenarioRunner,
            reached: Array<ScenarioFailure?>,
            rank: Int,
            mutation: Mutation
        ): ResultDetail {
            // Each break gets a fresh store holding only this mutation's entry plus the baseline
            // latencies.
            val localized = RetryingStore(unit.store, mapOf(MutationArgs.entryFor(mutation)), latencies)
            // The mark is taken before launching, so the appliedSince check after the walk covers
            // this launch and walk.
            val mark = unit.config.appliedMark()
            val launchError = runner.launch(localized, appId)
            if (launchError != null) {
                // Clears the slot so a failure stored by an earlier call does not outlive a failed
                // relaunch.
                reached[0] = null
                return ResultDetail(
                    passed = false,
                    error = "launch failed: $launchError",
                )
            }
            // During a break, events only move the store's running-command key; no placements are
            // recorded.
            val outcome = child.run(localized) { step, event ->
                recordProbeStep(localized, step, event)
            }
            // Prefers the first failure at or past the break's own rank, so earlier failures are
            // passed over. With target 200_007 and failures ranked 100_003 and 200_010, it picks
            // 200_010. If none qualifies, it falls back to the first failure of any rank.
            val failure = outcome.failures.firstOrNull { runner.rankOf(it) >= rank }
                ?: outcome.failures.firstOrNull()
            // Overwrites anything left by an earlier call, with null when the walk had no failure.
            reached[0] = failure
            // step holds the failure's rank here; mutateUnit replaces it with the failure's step
            // index.
            return markRetryable(
                ResultDetail(
                    passed = outcome.isSuccessful,
                    step = reached[0]?.let { runner.rankOf(it) },
                    error = reached[0]?.message,
                ),
                unit.config.appliedSince(mark, mutation.mutationId),
            )
        }
    }
}
