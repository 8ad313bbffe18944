/*
 * Runs a unit's baseline once on the first device with recording, turns its progress events into a
 * check set, derives breaks from that set and spreads them over all devices in parallel. Parallel
 * workers share the started and finished counters and a FailureThreshold; the threshold and
 * stopRequested decide whether more breaks start. Every break gets its own retrying store, launch
 * and execution, and its result is numbered, timed and logged. Once the breaks are done, the app
 * is relaunched on every device and the results are encoded into one UnitResult.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs a unit's breaks: a baseline run on the first device places the checks, then every derived
 * break runs on the devices, each after its own launch. Progress goes to [listener] as
 * [FlowEvent]s, log lines go to [logger].
 */
class MutationRunner(
  private val flowId: String,
  private val unit: FlowResult,
  private val devices: List<DeviceTarget>,
  private val executor: E2eFlowExecutor,
  private val logger: (String) -> Unit,
  private val stopRequested: () -> Boolean,
  private val listener: (FlowEvent) -> Unit,
  private val verbose: Boolean,
  private val config: ReportOptions?,
  // The run's values that the flows read as ${'$'}{NAME}, per session.
  private val environmentFor: (FlowItem) -> Map<String, String>,
) {
  /**
   * Runs the baseline, derives the breaks from it and runs them. Fires [FlowEvent.FlowFinished]
   * once with the result, which carries [config], on every path.
   */
  fun mutate(
    mutationLimit: Int,
    kinds: Set<MutationKind.MutationChannel>,
    exclusions: ExclusionSet,
  ): UnitResult {
    // Attaching config here rather than inside runMutation means early failures carry the report
    // options as well.
    val result = runMutation(mutationLimit, kinds, exclusions).copy(reportOptions = config)
    listener(FlowEvent.FlowFinished(unit.name, result))
    return result
  }

  private fun runMutation(
    mutationLimit: Int,
    kinds: Set<MutationKind.MutationChannel>,
    exclusions: ExclusionSet,
  ): UnitResult {
    // Without an appId nothing can launch, so the unit fails before any device is touched.
    val appId = unit.appId
      ?: return failedResult("No appId: set it with --app-id or a launchApp step")

    // devices must not be empty: first() throws otherwise, and the first device alone runs the
    // baseline.
    val anchor = devices.first()
    val driver = anchor.store
    val anchorLabel = anchor.displayName
    val anchorEvent = if (verbose) anchorLabel else null
    listener(FlowEvent.BaselineStarted(unit.name, anchorEvent))
    val strings = MutationStrings(unit.kind, kinds.contains(MutationKind.MutationChannel.TEXT), logger)
    // The builder is fed through reportProgress during the baseline, and buildResult only reads
    // what it collected there.
    val anchorMutation = strings.withRecording(driver, appId)
    val builder = PlacementBuilder(unit, anchorMutation)

    // The message comes from launchApp: the exception message, or its class name when the message
    // is null.
    launchApp(anchorMutation, appId)?.let { message ->
      return failedResult("launch failed: $message")
    }
    driver.setEnabled(false)
    val baseline = executor.execute(flowId, unit, anchor.source, anchorMutation, environment(anchor)) { event ->
      reportProgress(builder, anchorEvent, event)
    }
    // Any status other than PASSED ends the unit, since breaks need a passing baseline to compare
    // against.
    if (baseline.status != StepStatus.PASSED) {
      return failedResult(describeFailure(baseline))
    }
    val check = builder.buildResult()

    // Taken after the baseline so each break's RetryingStore sees the timestamps it discovered.
    val discovered = builder.timestampsSnapshot()
    val run = Instrumenter.instrument(
      check,
      MutationContext(mutationLimit, kinds, exclusions, strings.stringsFor(driver, appId)),
    )
    logger("[mutate] ${unit.name}: ${run.breaks.size} breaks, ${run.uncheckedTexts.size} unchecked texts")

    listener(
      FlowEvent.Planned(unit.name, run.breaks.size, run.uncheckedTexts.size, anchorEvent),
    )
    // Shared across parallel workers: started numbers BreakStarted events in start order and
    // finished numbers BreakFinished events in completion order, so one break can get two
    // different numbers.
    val started = AtomicInteger(0)
    val finished = AtomicInteger(0)
    val failures = FailureThreshold()
    // Entries that come back null are dropped, so mutants can be shorter than run.breaks, and the
    // gap is logged below.
    val mutants = ParallelRunner.mapParallel(
      run.breaks,
      devices,
      shouldContinue = { shouldContinue(failures) },
    ) { target, mutation ->
      runAndLogBreak(check, started, run, appId, discovered, failures, finished, target, mutation)
    }.filterNotNull()
    if (mutants.size < run.breaks.size) {
      // The note appears only when the threshold caused the stop; a stop request alone logs a
      // plain "stopped".
      val note = if (failures.isThresholdReached()) ": the app applied none of the first breaks" else ""
      logger("[mutate] ${unit.name}: stopped$note, ${run.breaks.size - mutants.size} breaks not run")
    }

    // relaunch the app on every device once the breaks are done
    for (device in devices) {
      // The returned failure is ignored here, though launchApp still logs it.
      launchApp(device.store, appId)
    }

    return ReportEncoder.unitResult(unit.name, check, mutants, run.uncheckedTexts)
  }

  private fun reportProgress(
    builder: PlacementBuilder,
    event: String?,
    progress: Artifact,
  ) {
    // Every event reaches the builder, but only CommandEvents whose commandId is in stepNumbers
    // emit BaselineStep.
    builder.onEvent(progress)
    if (progress is CommandEvent) {
      stepNumbers[progress.commandId]?.let { step ->
        listener(FlowEvent.BaselineStep(unit.name, step, unit.commands.size, progress.label, event))
      }
    }
  }

  private fun shouldContinue(failures: FailureThreshold): Boolean =
    !stopRequested() && !failures.isThresholdReached()

  private fun runAndLogBreak(
    check: CheckSet,
    started: AtomicInteger,
    run: Expectation,
    appId: String,
    discovered: Map<String, Long>,
    failures: FailureThreshold,
    finished: AtomicInteger,
    device: DeviceTarget,
    mutation: Mutation,
  ): MutationResult {
    val event = if (verbose) device.displayName else null
    val listed = MutationDescriber.describe(mutation, check)
    listener(
      FlowEvent.BreakStarted(
        unit.name, started.incrementAndGet(), run.breaks.size, mutation.operator, listed, event,
      ),
    )
    val runStarted = System.nanoTime()
    val broken = runBreak(device, mutation, appId, discovered)
    // Each result counts toward the threshold that shouldContinue checks before further breaks.
    failures.recordResult(broken)
    // Timing covers only runBreak, not the start and finish events.
    val duration = formatSeconds(System.nanoTime() - runStarted)
    listener(
      FlowEvent.BreakFinished(
        unit.name, finished.incrementAndGet(), run.breaks.size, broken, listed, event,
      ),
    )
    // The device tag appears only in verbose mode, when event is non-null.
    val tag = event?.let { " [$it]" } ?: ""
    logger("[mutate] ${unit.name}$tag ${mutation.mutationId} ${mutation.operator.label} → ${broken.verdict.name.lowercase()} · $duration")
    return broken
  }

  private fun runBreak(
    device: DeviceTarget,
    mutation: Mutation,
    appId: String,
    discovered: Map<String, Long>,
  ): MutationResult = Mutator.withMutation(mutation) { active ->
    runIsolatedBreak(device, discovered, active, appId)
  }

  private fun runIsolatedBreak(
    device: DeviceTarget,
    discovered: Map<String, Long>,
    mutation: Mutation,
    appId: String,
  ): ResultDetail {
    // The store carries a single entry for this mutation plus the baseline timestamps.
    val retrying = RetryingStore(device.store, mapOf(MutationArgs.entryFor(mutation)), discovered)
    device.store.setEnabled(false)
    // The mark is taken before the run and checked afterwards against the mutation id to decide
    // retryability.
    val mark = device.config.appliedMark()

    // A failed launch returns a failing detail with no step or command.
    val launchFailure = launchApp(retrying, appId)
    if (launchFailure != null) {
      return ResultDetail(passed = false, error = "launch failed: $launchFailure")
    }

    val broken = executor.execute(flowId, unit, device.source, retrying, environment(device)) { progress ->
      if (progress is CommandEvent) {
        // Records the command being run so the retrying store knows the current key.
        retrying.setLastKey(progress.commandId)
      }
    }
    // The applied mark read before launch is compared with this mutation's id afterwards to set
    // retryability.
    return markRetryable(buildResult(broken), device.config.appliedSince(mark, mutation.mutationId))
  }

  /** A fresh copy of the run's values for one execution on [device]. */
  private fun environment(device: DeviceTarget): MutableMap<String, String> = LinkedHashMap(environmentFor(device.source))

  /**
   * Returns null on success, otherwise a message for the caller to report.
   */
  private fun launchApp(driver: ItemState, appId: String): String? = try {
    driver.launchApp(appId)
    null
  } catch (error: CancellationException) {
    // cancellation is rethrown, never reported as a launch failure
    throw error
  } catch (error: RuntimeException) {
    logger("[mutate] ${unit.name}: launch failed: ${error.message}")
    error.message ?: error::class.simpleName
  }

  /**
   * The result holds an empty check set and no mutants, with the message as its error.
   */
  private fun failedResult(message: String): UnitResult = ReportEncoder.unitResult(
    unit.name, CheckSet(unit.id, emptyList(), emptyList()), emptyList(), emptyList(),
  ).copy(error = message)

  private fun lastStep(execution: ExecutionResult): StepErrorEvent? =
    execution.events.filterIsInstance<StepErrorEvent>().lastOrNull()

  private fun describeFailure(execution: ExecutionResult): String {
    val step = lastStep(execution)
    // "?" appears when the failing commandId is not in the unit's command list, for example "step
    // ?: timeout".
    return if (step != null) {
      "step ${stepNumbers[step.commandId] ?: "?"}: ${step.message}"
    } else {
      "the flow ${execution.status.name.lowercase()}"
    }
  }

  private fun buildResult(execution: ExecutionResult): ResultDetail {
    val step = lastStep(execution)
    // Step, command and error stay null when the execution produced no StepErrorEvent.
    return ResultDetail(
      passed = execution.status == StepStatus.PASSED,
      step = step?.let { stepNumbers[it.commandId] },
      command = step?.commandId,
      error = step?.message,
    )
  }

  /** `commandId → 1-based step number` in the unit's command list. */
  private val stepNumbers: Map<String, Int> =
    unit.commands.mapIndexed { i, command -> command.id to i + 1 }.toMap()
}
