/*
 * Runs an end-to-end flow from command-line options and returns its exit code. `run` loads the
 * input, opens a secret-redaction scope and builds the executor. `runWithMocks` optionally starts
 * an embedded mock server around the rest of the run. `runFlow` builds the suite, emits the
 * run-start and session events, opens one driver per item, then runs either the plan or a mutation
 * plan and writes the summary, reports and artifacts. Drivers are held in a map keyed by item id
 * and are closed at the end unless a driver cache keeps them for later runs.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowExecutor
import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.storage.SecretRedaction
import java.io.File
import java.util.Locale

/**
 * Every collaborator can be swapped through the constructor; the default driver openers are built
 * at construction from the driver modes, the fallback flag and `logSink`. By default both
 * `logSink` and `errorSink` redact a line and print it to stderr.
 */
class E2eFlowRunner(
    private val appService: StepSource = StepSource(),
    private val adb: AdbClient = AdbClient(),
    private val simctl: SimctlClient = SimctlClient(),
    private val androidDriverMode: AndroidDriverMode = AndroidDriverMode.UIAUTOMATOR_SHELL,
    private val iosDriverMode: IosDriverMode = IosDriverMode.WDA,
    private val androidAutoFallback: Boolean = true,
    private val driverOptions: DriverCheckHint = DriverCheckHint(
        true,
        "Add the Dev Scenario SDK to the app, or pass --ios-driver-mode wda to skip this check.",
    ),
    private val logSink: (String) -> Unit = ::logErrorLine,
    private val androidDriverOpener: (String?, String?, LocalScreenshotTarget?, Long?) -> ItemState =
        AndroidDriverStarter(androidDriverMode, androidAutoFallback, logSink)::start,
    private val iosDriverOpener: (String?, LocalScreenshotTarget?, Boolean, Long?) -> ItemState =
        IosDriverFactory(iosDriverMode, driverOptions, logSink)::createDriver,
    private val clock: () -> Long? = ::nowMillis,
    private val errorSink: (String) -> Unit = ::logErrorLine,
    private val driverCache: DriverCache? = null,
    private val coverageSink: (FlowEvent) -> Unit = { },
    private val portForwarder: MockPortForwarder = AdbReverseForwarder,
) {
    // Used both when loading flows and when setting up the mock server, so devices may be listed
    // more than once per run.
    private val deviceSupport = DeviceTargetResolver(adb, simctl)

    fun run(cli: CliOptions, eventSink: EventEmitter): Int {
        val file = File(cli.flowPath)
        // Explicit runs take precedence over the flow file. `file` is still used to pick the
        // default host-files root.
        val input = cli.runs?.let { FlowLoader.ofRuns(it) }
            ?: FlowLoader.load(file, cli, deviceSupport::devicesForPlatforms)
        // The redaction scope and the dynamic input both stay open for the whole execution and are
        // closed when it returns or throws.
        return SecretRedaction.scope().use { redactor ->
            input.dynamic.use {
                // The three caught exception types are rethrown with their messages redacted and
                // the original stack trace copied. This keeps secrets registered during execution
                // out of error output. Any other exception type propagates unchanged.
                try {
                    runWithMocks(
                        cli,
                        input,
                        eventSink,
                        E2eFlowExecutor(
                            clock,
                            cli.isCancelled,
                            Interruption.create(),
                            redactor::addSecrets,
                            redactor::redact,
                            resolveOutput(cli, file),
                        ),
                    )
                } catch (e: CliArgumentException) {
                    throw CliArgumentException(redactor.redact(e.message ?: "")).also { it.stackTrace = e.stackTrace }
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException(redactor.redact(e.message ?: "")).also { it.stackTrace = e.stackTrace }
                } catch (e: IllegalStateException) {
                    throw IllegalStateException(redactor.redact(e.message ?: "")).also { it.stackTrace = e.stackTrace }
                }
            }
        }
    }

    // Host files resolve against the configured root, else the flow file's folder.
    private fun resolveOutput(cli: CliOptions, file: File): ArtifactSink {
        // `folderOf` may give no folder. In that case, and with no configured root, host files go
        // to `ArtifactSink.none()`.
        val root = cli.hostFilesRoot?.let(::File) ?: FlowLoader.folderOf(file)
        return root?.let { FileArtifactSink(it) } ?: ArtifactSink.none()
    }

    // Runs the flow behind the embedded mock server when the input declares network mocks.
    private fun runWithMocks(
        cli: CliOptions,
        input: ResolvedInput,
        eventSink: EventEmitter,
        executor: E2eFlowExecutor,
    ): Int {
        // The preset, if any, rewrites the options first, and every later step uses the rewritten
        // copy.
        val presetCli = input.preset?.applyTo(cli) ?: cli
        // A mock server is created only when network mocks exist. It is told the Android serials
        // and is bound to a port only when an iOS device is present.
        val mockServer = if (input.networkMocks.isNotEmpty()) {
            val androidSerials = deviceSupport.devicesForPlatforms(setOf(DevicePlatform.ANDROID)).map { it.serial }
            val iosPresent = deviceSupport.devicesForPlatforms(setOf(DevicePlatform.IOS)).isNotEmpty()
            // Targets are merged across all runs, and duplicates collapse in the set.
            val targets = input.runs.flatMap { it.targets }.toSet()
            MockServerManager(input.networkMocks, androidSerials, presetCli::printRedacted, input.mockGroups,
                targets, portForwarder, bindToPort = iosPresent, scopedMocks = input.scopedMocks)
        } else {
            null
        }
        try {
            // With a mock server, its URL is added to the environment under
            // `DEVTOOL_MOCK_BASE_URL`. The message notes when the server is on only because mock
            // groups were selected.
            val runCli = if (mockServer != null) {
                presetCli.printRedacted(
                    "[mocks] embedded mock server at ${mockServer.url} on the host, " +
                        "its Android devices and iOS simulators (DEVTOOL_MOCK_BASE_URL)" +
                        if (presetCli.withMocks) "" else "; on because the run selects mock groups, --no-mocks turns it off",
                )
                presetCli.copy(envVars = presetCli.envVars + ("DEVTOOL_MOCK_BASE_URL" to mockServer.url))
            } else {
                presetCli
            }
            // The report writer is closed after `runFlow`. The `finally` block closes the mock
            // server even when the run throws.
            return ReportWriter.open(runCli.artifactRoot).use { writer ->
                runFlow(runCli, eventSink, writer, input, executor, mockServer)
            }
        } finally {
            mockServer?.close()
        }
    }

    private fun runFlow(
        cli: CliOptions,
        eventSink: EventEmitter,
        writer: ReportWriter?,
        input: ResolvedInput,
        executor: E2eFlowExecutor,
        mockServer: MockServerManager?,
    ): Int {
        // With a writer, events go through an emitter built from `eventSink`'s text output and the
        // writer's line output. Without one, `eventSink` is used directly.
        val sink = writer
            ?.let { w -> EventEmitter(eventSink::emitText, w::writeLine) }
            ?: eventSink
        val suite = buildSuite(cli, input)
        val collector = StepCollector(errorSink)
        // Coverage is recorded only when requested, and `writeCoverage` later needs a writer to
        // save it.
        val coverage = if (cli.coverage) CoverageRecorder(logSink) else null
        // The cached-device lookup is passed only when a driver cache exists. The mock lookup is
        // always passed, and it may resolve to null per item.
        val runner = FlowRunner(
            suite,
            appService,
            cli,
            input.sourcePaths,
            executor,
            sink::emitEvent,
            collector,
            clock,
            coverage,
            logSink,
            driverCache?.let { cache -> { item: FlowItem -> cachedDeviceValues(cache, item) } },
            { item -> mockFor(mockServer, cli, item) },
        )
        val runs = runner.assignRuns(input.runs)
        // Read after assignRuns, so the duration covers session events, driver start-up and the
        // plan run, but not item preparation.
        val startedAt = clock()
        val items = suite.items
        // `flowCount` counts units across runs without removing duplicates, while the suite keeps
        // each id once. For example, two runs sharing one unit give `flowCount` 2 but a single
        // flow input.
        sink.emitEvent(
            RunStartEvent(
                runId = suite.runId,
                emittedAt = startedAt,
                schedule = suite.mode,
                flowCount = runs.sumOf { it.run.units.size },
                sessionCount = items.size,
            ),
        )
        // One session event is emitted per item, and all of them precede driver start-up.
        for (item in items) {
            sink.emitEvent(SessionEvent(runId = suite.runId, emittedAt = clock(), item = item))
        }
        // Drivers open only after the session events are out.
        val map = openDrivers(suite, cli, writer)
        val plan = cli.mutation
        // The mutation path returns early, so the normal summary, timing reports, run JSON, JUnit
        // XML and coverage are skipped. Drivers are closed once the mutation runner has finished.
        if (plan != null) {
            return runWithPlan(
                plan, cli, suite,
                E2eRunSpec(map, runs, runner::flowFor, executor, runner::environmentFor),
                sink, eventSink, writer,
            ).also { closeDrivers(map) }
        }
        // Drivers are closed before the summary, so none outlive the plan unless they are cached.
        val results = runner.runPlan(runs, map)
        closeDrivers(map)
        val units = results.flatMap { it.units.values }
        val exitCode = FlowRunner.exitCode(results)
        val endedAt = clock()
        sink.emitEvent(buildSummary(units, suite.runId, exitCode, endedAt))
        writeReports(cli, eventSink, collector)
        // The duration is null if either clock read is null. For example, a start at 1000 and an
        // end at 4500 give 3500.
        val duration = if (startedAt != null && endedAt != null) endedAt - startedAt else null
        // The label is the single run's name, or else the flow file's base name. The input path is
        // left out when explicit runs were given.
        val summary = RunArtifactSummary.fromResult(
            suite, units, exitCode, duration, collector.summarize(),
        ).copy(
            startedAtMs = startedAt,
            label = input.runs.singleOrNull()?.name ?: File(cli.flowPath).nameWithoutExtension,
            inputPath = if (cli.runs != null) null else File(cli.flowPath).absolutePath,
            scenarios = CaseReportBuilder.collectCases(runs, results),
        )
        writer?.writeRunJson(summary)
        writer?.writeJUnitXml(summary)
        if (coverage != null) writeCoverage(coverage, writer)
        return exitCode
    }

    private fun buildSuite(cli: CliOptions, input: ResolvedInput): FlowSuite {
        // Each flow input is taken once, by id, across all runs.
        val distinct = input.runs.flatMap { it.units }.distinctBy { it.id }
        val inputs = distinct.map { E2eFlowInput(it.id, it.name, it.content, input.sourcePaths[it.id]) }
        // An explicit shard mode wins. Otherwise a multi-target platform gives `CROSS_PLATFORM`,
        // one distinct flow gives `SINGLE`, and anything else gives `MULTI`; two flows on one
        // platform, for example, give `MULTI`.
        val mode = cli.shardMode?.toSplitMode() ?: when {
            cli.platform.isMultiTarget -> FlowOptions.CROSS_PLATFORM
            inputs.size == 1 -> FlowOptions.SINGLE
            else -> FlowOptions.MULTI
        }
        val options = FlowRequest(
            runId = cli.runId,
            flows = inputs,
            mode = mode,
            platform = cli.platform.targets,
            devices = deviceSupport.resolveTargets(cli, input.isMulti)
                .also { targets -> IosDriver.requireOwnWda(targets.filter { it.kind == DeviceKind.IOS }.map { it.id }) },
            resourcesRoot = cli.artifactRoot,
            env = cli.envVars,
            filterTag = cli.filterTag,
            appId = cli.appId,
        )
        val suite = appService.build(options)
        // Every result's kind must be one of the selected platform targets. If not, an
        // `IllegalArgumentException` is thrown, and `run` redacts its message.
        if (!suite.results.all { it.kind in cli.platform.targets }) {
            throw IllegalArgumentException("Flow platform does not match --platform ${cli.platform.cliName}")
        }
        // A command-line timeout, when set, replaces the timeout on every result.
        val timeoutMs = cli.timeoutMs ?: return suite
        return suite.copy(results = suite.results.map { it.copy(timeoutMs = timeoutMs) })
    }

    private fun openDrivers(
        suite: FlowSuite,
        cli: CliOptions,
        writer: ReportWriter?,
    ): Map<String, ItemState> {
        // A linked map keeps drivers in item order. A repeated item id would replace the earlier
        // entry.
        val map = LinkedHashMap<String, ItemState>()
        for (item in suite.items) {
            // With no writer there is no screenshot target.
            val target = writer?.screenshotDir(item.id)
            val tag = resolveTag(item, suite, cli)
            // An item counts as physical iOS unless its device is known to be a simulator, so an
            // item with no device also counts as physical when the flag is set.
            val physicalIos = cli.isPhysicalIos && item.device?.simulator != true
            map[item.id] = openDriver(item, tag, target, physicalIos, cli.waitTimeoutMs)
        }
        return map
    }

    // The tag is the app id of the first result with the item's kind, else the command-line app
    // id. Each is used only if it is usable.
    private fun resolveTag(
        item: FlowItem,
        suite: FlowSuite,
        cli: CliOptions,
    ): String? = suite.results.firstOrNull { it.kind == item.kind }
        ?.appId
        ?.takeUsableTag()
        ?: cli.appId.takeUsableTag()

    private fun openDriver(
        item: FlowItem,
        tag: String?,
        target: LocalScreenshotTarget?,
        physicalIos: Boolean,
        timeout: Long?,
    ): ItemState {
        // Without a cache, every item gets a fresh driver.
        val cache = driverCache ?: return startDriverFresh(item, tag, target, physicalIos, timeout)
        // The driver mode and its fallback are part of the key, so a cached driver is only
        // reused under the same settings.
        val fallbackMode = when (item.kind) {
            DeviceKind.ANDROID -> "${androidDriverMode.name}/fallback=$androidAutoFallback"
            DeviceKind.IOS -> "${iosDriverMode.name}/fallback=${driverOptions.iosAutoFallback}"
        }
        val key = DriverCache.Key(
            platform = item.kind,
            serial = item.device?.id,
            appId = if (item.kind == DeviceKind.ANDROID) tag else null,
            isPhysicalIos = physicalIos,
            driverMode = fallbackMode,
            screenshotDirectory = target?.directory?.absolutePath,
            waitTimeoutMs = timeout,
        )
        // `startDriverFresh` is handed to the cache as the start-up step. Reuse is logged only
        // when the cache reports it.
        val obtained = cache.obtain(key) { startDriverFresh(item, tag, target, physicalIos, timeout) }
        if (obtained.reused) {
            val label = item.kind.name.lowercase(Locale.ROOT)
            logSink("[timing] $label driver reused from the previous step")
        }
        return obtained.driver
    }

    private fun startDriverFresh(
        item: FlowItem,
        tag: String?,
        target: LocalScreenshotTarget?,
        physicalIos: Boolean,
        timeout: Long?,
    ): ItemState {
        // Start-up time is measured with `nanoTime` and truncated to whole milliseconds. For
        // example, 1_750_400_000 ns logs as 1750 ms.
        val started = System.nanoTime()
        val driver = when (item.kind) {
            DeviceKind.ANDROID -> androidDriverOpener(item.device?.id, tag, target, timeout)
            DeviceKind.IOS -> iosDriverOpener(item.device?.id, target, physicalIos, timeout)
        }
        val elapsedNs = System.nanoTime() - started
        val label = item.kind.name.lowercase(Locale.ROOT)
        logSink("[timing] $label driver ready in ${elapsedNs / 1_000_000L} ms")
        return driver
    }

    // Cached drivers stay open for the next run; the others end with this one.
    private fun closeDrivers(drivers: Map<String, ItemState>) {
        // With a cache, no driver is closed here.
        if (driverCache != null) return
        drivers.values.forEach { driver ->
            runCatching { driver.endSession() }.onFailure {
                if (it !is UnsupportedOperationException) logSink("[driver] closing failed: ${it.message}")
            }
        }
    }

    // Under --pretty the report lines go to the event stream, otherwise to stderr.
    private fun writeReports(cli: CliOptions, eventSink: EventEmitter, collector: StepCollector) {
        // Nothing is written unless `--pretty` or `--timing` is set. Unit times come out under
        // either flag, and slow steps only under `--timing`.
        if (!cli.pretty && !cli.timing) return
        val out: (String) -> Unit = if (cli.pretty) { s -> eventSink.emitText(s) } else { s -> printLine(s) }
        ReportFormatter.formatUnitTimes(collector.sortedSteps(), collector.summarize()).forEach(out)
        if (cli.timing) {
            ReportFormatter.formatSlowSteps(collector.getResults()).forEach(out)
        }
    }

    private fun writeCoverage(coverage: CoverageRecorder, writer: ReportWriter?) {
        // Without a writer the snapshot is taken but only a notice is logged.
        val report = coverage.snapshot()
        if (writer == null) {
            logSink("[coverage] not written: --coverage needs --artifact-root")
            return
        }
        writer.writeCoverageJson(report)
        val units = report.units
        // Screens are summed over all units. For example, units with 3 and 2 screens report 5.
        val screens = units.sumOf { it.coverage.screens.size }
        logSink("[coverage] ${units.size} unit(s), $screens screen(s) → coverage.json")
    }

    private fun runWithPlan(
        plan: MutationCliOptions,
        cli: CliOptions,
        suite: FlowSuite,
        spec: E2eRunSpec,
        sink: EventEmitter,
        eventSink: EventEmitter,
        writer: ReportWriter?,
    ): Int {
        // The mutation runner reuses the executor, the flows, the runs and the environment lookup
        // from the spec.
        val report = SuiteMutationRunner(
            spec.executor, plan, cli.isCancelled, logSink, coverageSink = coverageSink, environmentFor = spec.environmentFor,
        ).run(suite, spec.flowsByName, spec.steps, spec.stepFactory)
        // The rendered report goes to the event stream under `--pretty`, otherwise to the log.
        writer?.writeMutationJson(report)
        val text = MutationReportRenderer.render(report)
        if (cli.pretty) eventSink.emitText(text) else logSink(text)
        // The exit code compares the report against the plan's minimum score.
        val exitCode = SuiteMutationRunner.exitCode(report, plan.minScore)
        // The summary is built from an empty list, so its passed, failed and skipped counts are
        // all zero.
        sink.emitEvent(buildSummary(emptyList(), suite.runId, exitCode, clock()))
        return exitCode
    }

    private fun CliShardMode.toSplitMode(): FlowOptions = when (type) {
        RunScope.SPLIT -> FlowOptions.SPLIT
        RunScope.ALL -> FlowOptions.ALL
    }

    // Each count matches one status exactly, so units with any other status appear in none of the
    // three counts.
    private fun buildSummary(
        units: List<UnitRunResult>,
        runId: String,
        exitCode: Int,
        endedAt: Long?,
    ): RunSummaryEvent = RunSummaryEvent(
        runId = runId,
        emittedAt = endedAt,
        passed = units.count { it.status == StepStatus.PASSED },
        failed = units.count { it.status == StepStatus.FAILED },
        skipped = units.count { it.status == StepStatus.SKIPPED },
        exitCode = exitCode,
    )

    private companion object {
        // The injected clock may return null, but this default never does.
        fun nowMillis(): Long = System.currentTimeMillis()

        // `logErrorLine` and `printLine` behave alike: each redacts the line through
        // `SecretRedaction` and prints it to stderr.
        fun logErrorLine(s: String) {
            System.err.println(SecretRedaction.redact(s))
        }

        fun printLine(s: String) {
            System.err.println(SecretRedaction.redact(s))
        }

        // A blank tag or "*" is not a usable app id.
        fun String?.takeUsableTag(): String? =
            this?.takeIf { it.isNotBlank() && it != "*" }

        // Cached values are looked up by platform and device id. The device id is null when the
        // item has no device.
        fun cachedDeviceValues(cache: DriverCache, item: FlowItem) = cache.valuesFor(item.kind, item.device?.id)

        // The embedded mock server decides when it runs; otherwise the options' mock scope,
        // if any, is asked by device id.
        fun mockFor(mock: MockServerManager?, cli: CliOptions, item: FlowItem): SessionFactory? {
            // A mock server resolves the session itself from the device id and whether the item is
            // Android. Without one, an item with no device gets no session.
            if (mock != null) return mock.resolveServer(item.device?.id, item.kind == DeviceKind.ANDROID)
            return item.device?.id?.let { serial -> cli.mockScope?.invoke(serial) }
        }
    }
}
