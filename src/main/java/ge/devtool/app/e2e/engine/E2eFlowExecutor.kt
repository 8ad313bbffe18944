/*
 * Executes one built flow, command by command, on one driver state and turns each outcome into
 * events. execute creates a fresh FlowRun, which owns that execution's event list, timers and
 * cancel flag. run registers secrets first, runs the body, then the completion or error hooks, and
 * closes with a summary event. runStep wraps each command with the cancellation, deadline, watcher
 * and capture handling, and act maps command types onto driver calls. Failures travel as
 * exceptions and are turned into step codes in failureOf.
 */
package ge.devtool.app.e2e.engine

import app.zephyr.Artifact
import app.zephyr.ArtifactSink
import app.zephyr.BatchRequest
import app.zephyr.CheckCommand
import app.zephyr.ClickCommand
import app.zephyr.CommandEvent
import app.zephyr.DragCommand
import app.zephyr.ErrorEvent
import app.zephyr.ExecutionResult
import app.zephyr.FillCommand
import app.zephyr.FlowItem
import app.zephyr.FlowResult
import app.zephyr.HookCommand
import app.zephyr.HoverCommand
import app.zephyr.Interruption
import app.zephyr.ItemState
import app.zephyr.KeyCommand
import app.zephyr.LaunchAppCommand
import app.zephyr.LogEvent
import app.zephyr.NavigateCommand
import app.zephyr.NestedCommands
import app.zephyr.Page
import app.zephyr.Request
import app.zephyr.RequestOptions
import app.zephyr.ResultKind
import app.zephyr.ScrollCommand
import app.zephyr.SelectCommand
import app.zephyr.SelectorCommand
import app.zephyr.StepContext
import app.zephyr.StepError
import app.zephyr.StepErrorEvent
import app.zephyr.StepFinishedEvent
import app.zephyr.StepStartedEvent
import app.zephyr.StepStatus
import app.zephyr.TargetCommand
import app.zephyr.ToggleCommand
import app.zephyr.TypeCommand
import app.zephyr.UiSelector
import app.zephyr.WaitCommand
import java.util.concurrent.CancellationException

/**
 * Runs the commands of one built flow on a driver and reports every step as an event.
 *
 * Events, in order: [StepStartedEvent] for the flow; per command a [CommandEvent], then a
 * [StepFinishedEvent] or, when it failed, a [StepErrorEvent] (the flow stops there); at the end an
 * [ErrorEvent] with the flow's status and timing. A command's nested commands run after it, each
 * as its own step. `onComplete` blocks run after the flow passed, `onError` blocks after it failed.
 * Events go to the callback as they happen: a listener that captures the screen on a
 * [CommandEvent] sees it before the command acts. The screen of a failed step is captured as
 * `<commandId>-failed`, the last screen of a passed flow as `<flowId>-end`.
 *
 * `${NAME}` in a command's arguments is replaced from the environment map (the run's --env
 * values); values of variables whose name says they are secret (PASSWORD, SECRET, TOKEN, KEY, PIN)
 * and text filled into a password field are handed to [addSecrets] before anything is emitted,
 * and every emitted text goes through [redact].
 */
class E2eFlowExecutor(
    clock: () -> Long?,
    private val isCancelled: () -> Boolean,
    private val interruption: Interruption,
    private val addSecrets: (Collection<String>) -> Unit,
    private val redact: (String) -> String,
    artifacts: ArtifactSink,
) {
    /**
     * Each call builds a new FlowRun, so no timing or events carry over between executions; the
     * environment is only read.
     */
    fun execute(
        scenarioId: String,
        unit: FlowResult,
        context: FlowItem,
        driver: ItemState,
        environment: MutableMap<String, String> = mutableMapOf(),
        watchers: StepContext? = null,
        onStepFinished: (Artifact) -> Unit,
    ): ExecutionResult = FlowRun(scenarioId, unit, driver, environment, onStepFinished, watchers).run()

    /** The failure of one step: its event code and message. */
    private class StepFailure(val code: String, message: String) : Exception(message)

    /**
     * Inner so it can reach the executor's cancellation check, interruption, secret and redaction
     * callbacks. One instance serves a single execution.
     */
    private inner class FlowRun(
        private val flowId: String,
        private val unit: FlowResult,
        private val driver: ItemState,
        private val environment: Map<String, String>,
        private val sink: (Artifact) -> Unit,
        private val watchers: StepContext?,
    ) {
        // Kept in emit order and returned in the final result, besides being streamed to the sink.
        private val events = mutableListOf<Artifact>()
        private val startedNs = System.nanoTime()
        // An absolute nanoTime deadline; e.g. a 5000 ms timeout sets it 5_000_000_000 ns after the
        // run began. Null means no limit.
        private val deadlineNs = unit.timeoutMs?.let { startedNs + it * 1_000_000L }
        // Nanoseconds summed over all steps, reported in the closing event: screen captures,
        // device actions, waits and app launches.
        private var screenNs = 0L
        private var deviceNs = 0L
        private var waitNs = 0L
        private var launchNs = 0L
        private var steps = 0
        // Set once cancellation or an interrupt is seen; it makes the status CANCELLED and
        // suppresses the onError hooks and the failed-screen capture.
        private var cancelled = false

        fun run(): ExecutionResult {
            // Secrets are registered before the first emit, so even the start event's label is
            // redacted.
            registerSecrets()
            emit(StepStartedEvent(StepStartedEvent.Step(unit.id, redact(unit.label ?: unit.name))))
            // Hooks are pulled out of the main sequence; only their children run, and only in the
            // phase their keyword names.
            val body = unit.commands.filter { it !is HookCommand }
            val hooks = unit.commands.filterIsInstance<HookCommand>()
            var passed = runAll(body)
            if (passed) {
                // A failing onComplete child makes the whole flow fail, which then runs the
                // onError hooks as well.
                passed = runAll(hooks.filter { it.commandType == "onComplete" }.flatMap { it.children.orEmpty() })
                // The end screen is captured only when both the body and the completion hooks
                // passed.
                if (passed) capture("$flowId-end", linkedMapOf())
            }
            if (!passed && !cancelled) {
                // The error hooks' outcome is ignored, so they cannot change the status.
                runAll(hooks.filter { it.commandType == "onError" }.flatMap { it.children.orEmpty() })
            }
            // Cancellation takes precedence over pass or fail.
            val status = when {
                cancelled -> StepStatus.CANCELLED
                passed -> StepStatus.PASSED
                else -> StepStatus.FAILED
            }
            val totalMs = ms(System.nanoTime() - startedNs)
            // The summary reports the total time as bootMs, screen-capture time as setupMs and
            // launch time as appMs. steps counts every command that emitted a command event,
            // failed ones included.
            emit(
                ErrorEvent(
                    status = status,
                    durationMs = totalMs,
                    name = redact(unit.name),
                    timing = ResultKind(
                        name = redact(unit.name),
                        bootMs = totalMs,
                        phases = ResultKind.Phases(setupMs = ms(screenNs), deviceMs = ms(deviceNs), waitMs = ms(waitNs)),
                        appMs = ms(launchNs),
                        steps = steps,
                    ),
                ),
            )
            return ExecutionResult(status, events.toList())
        }

        // Records the event and streams it to the sink at once, in the same order.
        private fun emit(event: Artifact) {
            events += event
            sink(event)
        }

        /** Runs [commands] and their nested commands in order; false once one failed or the run stopped. */
        private fun runAll(commands: List<E2eCommand>): Boolean {
            // Depth-first: a command's nested commands run right after it and before its next
            // sibling, and the first failure at any level stops everything after it.
            for (command in commands) {
                if (!runStep(command)) return false
                if (!runAll(NestedCommands.childrenOf(command).orEmpty())) return false
            }
            return true
        }

        private fun runStep(command: E2eCommand): Boolean {
            // When cancellation is seen before a step starts, the flow ends without any event for
            // that command.
            if (isCancelled() || Thread.currentThread().isInterrupted) {
                cancelled = true
                return false
            }
            // Redacted once, and used as both label and source text in the step's events.
            val label = redact(command.sourceText)
            val started = System.nanoTime()
            val metrics = linkedMapOf<String, Long>()
            val waitNames = mutableListOf<String>()
            // The command event goes out before any driver action, and the step is counted here.
            emit(CommandEvent(flowId, command.id, label))
            steps++
            try {
                // A flow already past its deadline fails here with Timeout before touching the
                // device. Otherwise the remaining time, rounded up to whole milliseconds (1.2 ms
                // left becomes 2), bounds the driver's waits.
                checkDeadline("before this step")
                // The step's element waits end when the flow's time does.
                deadlineNs?.let { driver.setTimeout((it - System.nanoTime() + 999_999L) / 1_000_000L) }
                // Watchers get their chance before the command acts; their results are emitted
                // between the command event and the step's outcome.
                watchers?.let { watch(it, command) }
                act(command, metrics, waitNames)
                // A step that succeeded but overran the deadline still fails as a Timeout.
                checkDeadline("during this step")
            } catch (e: CancellationException) {
                // Must come before the general catch, because CancellationException is itself an
                // Exception; it leaves the flow with no step error event.
                throw e
            } catch (e: Exception) {
                // A NoSuchElementException counts as Timeout when the deadline has passed by then,
                // otherwise as NotFound through failureOf.
                val failure = (e as? NoSuchElementException)?.let { timedOut("during this step") } ?: failureOf(e)
                if (failure.code == CANCELLED) cancelled = true
                // A cancelled step skips the failed-screen capture; otherwise the png path, or
                // null when the capture failed, goes with the error event.
                val screen = if (failure.code == CANCELLED) null else capture("${command.id}-failed", metrics)
                emit(
                    StepErrorEvent(
                        flowId = flowId,
                        commandId = command.id,
                        label = label,
                        durationMs = ms(System.nanoTime() - started),
                        code = failure.code,
                        message = redact(failure.message.orEmpty()),
                        screenshot = screen,
                    ),
                )
                return false
            } finally {
                // Runs after every step, pass or fail, so later driver calls don't keep the step's
                // remaining time.
                if (deadlineNs != null) driver.setTimeout(null)
            }
            // Only successful steps carry metrics and wait names.
            emit(
                StepFinishedEvent(
                    flowId = flowId,
                    commandId = command.id,
                    label = label,
                    sourceText = label,
                    durationMs = ms(System.nanoTime() - started),
                    metrics = metrics,
                    waitNames = waitNames,
                ),
            )
            return true
        }

        /** Does what [command] says on the driver; throws a [StepFailure] or the driver's error when it fails. */
        private fun act(command: E2eCommand, metrics: MutableMap<String, Long>, waitNames: MutableList<String>) {
            // Timing starts before selectors and variables are resolved, so deviceMs includes that
            // work.
            val began = System.nanoTime()
            when (command) {
                is LaunchAppCommand -> {
                    // App id precedence: the unit's override as given, then the command's id, then
                    // the unit's id, both of these with variables resolved.
                    val appId = unit.appIdOverride ?: command.appId?.let(::resolve) ?: unit.appId?.let(::resolve)
                        ?: throw StepFailure("NoAppId", "no app id: pass --app-id, add `# app: <id>` or write `launchApp <id>`")
                    // When the run has a mock server URL, it is handed to the app at launch under
                    // the same variable name.
                    val mockUrl = environment[MOCK_URL]
                    if (mockUrl != null) {
                        driver.launchAppWith(appId, RequestOptions(mapOf(MOCK_URL to mockUrl)))
                    } else {
                        driver.launchApp(appId)
                    }
                    // Launch time counts in launchNs and, through the shared tail below, in device
                    // time as well.
                    launchNs += System.nanoTime() - began
                }
                is ClickCommand -> driver.tapElement(page(command.selector))
                is TargetCommand -> driver.tapElement(page(command.request))
                is FillCommand -> {
                    // The field is cleared before typing, so any existing text is replaced.
                    val page = page(command.request)
                    val text = resolve(command.text)
                    driver.clearItem(page)
                    driver.typeInto(page, text)
                }
                is TypeCommand -> driver.typeInto(command.selector?.let(::page) ?: Page(), resolve(command.text))
                is SelectCommand -> {
                    driver.tapElement(page(command.request))
                    // Taps the control, then the element whose text equals the resolved option.
                    driver.tapElement(Page(selector = "text=\"${resolve(command.option)}\""))
                }
                is WaitCommand -> {
                    val millis = command.millis
                    // A timed wait sleeps and records its time as wasted wait, with its source
                    // text; a wait without millis reads the selected element through the driver.
                    if (millis != null) {
                        sleep(millis)
                        metrics["wastedWaitMs"] = ms(System.nanoTime() - began)
                        waitNames += command.sourceText
                    } else {
                        driver.readText(page(command.selector))
                    }
                    val waited = System.nanoTime() - began
                    waitNs += waited
                    metrics["waitMs"] = ms(waited)
                    // Returning early keeps waits out of deviceNs and deviceMs, so they count as
                    // wait time only.
                    return
                }
                is DragCommand -> driver.dragElement(page(command.source), page(command.target), null, null, null)
                is NavigateCommand -> {
                    val target = command.target
                    // Without a target, navigate presses back; with one, it taps the target.
                    if (target == null) driver.setKey("back") else driver.tapElement(page(target))
                }
                is SelectorCommand -> driver.readText(Page(selector = resolve(command.selector.orEmpty())))
                is HoverCommand -> driver.longPressElement(page(command.selector), null, LONG_PRESS_MS)
                is ScrollCommand -> driver.scrollToElement(page(command.selector))
                is KeyCommand -> driver.setKey(command.key)
                is CheckCommand -> {
                    val page = page(command.selector)
                    val actual = driver.readText(page)
                    val expected = command.text?.let(::resolve)
                    // Without expected text the check only needs the element's text to be
                    // readable; with it, the text must match exactly.
                    if (expected != null && actual != expected) {
                        throw StepFailure(
                            "CheckFailed",
                            "${page.selector} shows \"$actual\", expected \"$expected\"",
                        )
                    }
                }
                is ToggleCommand -> {
                    val page = page(command.selector)
                    // When the checked state can't be read before the tap, the tap is not
                    // verified.
                    val before = checkedState(page)
                    driver.tapElement(page)
                    if (before != null && checkedState(page) == before) {
                        throw StepFailure("CheckFailed", "${page.selector} stayed ${if (before) "checked" else "unchecked"} after the tap")
                    }
                }
                is HookCommand -> Unit
                else -> throw StepFailure("Unsupported", "the engine can't run `${command.commandType}`")
            }
            // Reached by every successful command except waits.
            val took = System.nanoTime() - began
            deviceNs += took
            metrics["deviceMs"] = ms(took)
        }

        /** Runs the watchers whose trigger shows before [command] acts; each run is an event of the unit. */
        private fun watch(watchers: StepContext, command: E2eCommand) {
            // A trigger counts as showing when the driver reports its page ready. Each watcher
            // step runs through act with throwaway metrics and yields null on success or a
            // redacted StepError; the artifacts that come back are emitted in order.
            interruption.interrupt(watchers, command.id, { driver.isItemReady(page(it)) }) { step ->
                try {
                    // Watcher steps don't add to steps, though their device time does go into
                    // deviceNs.
                    act(step, linkedMapOf(), mutableListOf())
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failureOf(e).let { StepError(it.code, redact(it.message.orEmpty())) }
                }
            }.forEach(::emit)
        }

        /** Sleeps [millis] in slices, stopping early when the run is cancelled or its time runs out. */
        private fun sleep(millis: Long) {
            // Slices of at most 100 ms let cancellation and the deadline be noticed quickly; e.g.
            // a 250 ms wait sleeps about 100, 100 and then 51 ms.
            val end = System.nanoTime() + millis * 1_000_000L
            while (true) {
                val left = end - System.nanoTime()
                if (left <= 0) return
                // Fails with the Cancelled code, which runStep turns into a cancelled flow.
                if (isCancelled()) throw StepFailure(CANCELLED, "the run was cancelled")
                checkDeadline("while waiting")
                Thread.sleep(minOf(left / 1_000_000L + 1, SLICE_MS))
            }
        }

        private fun checkDeadline(whenText: String) {
            timedOut(whenText)?.let { throw it }
        }

        /** The Timeout failure once the flow's time has run out, else null. */
        private fun timedOut(whenText: String): StepFailure? = deadlineNs?.takeIf { System.nanoTime() >= it }
            ?.let { StepFailure("Timeout", "the flow's timeout of ${unit.timeoutMs} ms ran out $whenText") }

        /** Captures the screen as [name]; the path of its png when the driver wrote one, else null. */
        private fun capture(name: String, metrics: MutableMap<String, Long>): String? {
            // A capture error becomes a log event and a null path instead of failing the step.
            val began = System.nanoTime()
            return try {
                driver.setScreenName(name)
                driver.currentSnapshot().also { driver.setScreenName(null) }?.path
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(LogEvent(redact("screen capture $name failed: ${e.message ?: e::class.simpleName}")))
                null
            } finally {
                val took = System.nanoTime() - began
                screenNs += took
                // Adds to any screen time already recorded in the step's metrics.
                metrics["screenMs"] = (metrics["screenMs"] ?: 0L) + ms(took)
            }
        }

        /** Whether the element [page] selects is checked now; null when the driver can't tell. */
        private fun checkedState(page: Page): Boolean? {
            // Only selectors that parse can be looked up; an id selector is compared with the
            // entry's id, any other kind with its label.
            val selector = UiSelector.parseOrNull(page.selector.orEmpty()) ?: return null
            driver.setScreenName(null)
            // The first matching entry decides; null when the snapshot, a match or its checked
            // flag is missing.
            return driver.currentSnapshot()?.entries
                ?.firstOrNull { if (selector.kind == "id") it.id == selector.value else it.label == selector.value }?.checked
        }

        // Only a BatchRequest carries a page; any other request fails the step as Unsupported.
        private fun page(request: Request): Page = when (request) {
            is BatchRequest -> page(request.page)
            else -> throw StepFailure("Unsupported", "no element selector")
        }

        // Resolves variables in the selector and leaves the rest of the page as it is.
        private fun page(page: Page?): Page {
            val selector = page?.selector ?: throw StepFailure("Unsupported", "no element selector")
            return page.copy(selector = resolve(selector))
        }

        /** [text] with every `${NAME}` replaced from the environment. */
        private fun resolve(text: String): String = VARIABLE.replace(text) { match ->
            val name = match.groupValues[1]
            // An unset variable fails the step with UnknownVariable; e.g. ${USER} with no USER in
            // the environment.
            environment[name] ?: throw StepFailure(
                "UnknownVariable",
                "unknown variable \${$name}: pass --env $name=VALUE",
            )
        }

        /**
         * Hands the flow's secret values to the redaction before the first event: the values of
         * `${NAME}`s whose name says they are secret, and the text filled or typed into a
         * password field.
         */
        private fun registerSecrets() {
            val secrets = mutableSetOf<String>()
            fun scan(command: E2eCommand) {
                // Secret names are found in the raw source text wherever they appear in the
                // command; a secret name with no environment value adds nothing.
                VARIABLE.findAll(command.sourceText)
                    .map { it.groupValues[1] }
                    .filter { SECRET_NAME.containsMatchIn(it) }
                    .mapNotNullTo(secrets) { environment[it] }
                // Fill and type commands expose their target selector and literal text for the
                // password-field test.
                val (selector, text) = when (command) {
                    is FillCommand -> (command.request as? BatchRequest)?.page?.selector to command.text
                    is TypeCommand -> command.selector?.selector to command.text
                    else -> null to null
                }
                // Literal text typed into a field whose selector mentions pass, or pin as a
                // separate word, is a secret; text holding a ${...} variable is left to the name
                // check above.
                if (selector != null && text != null && PASSWORD_FIELD.containsMatchIn(selector) && !VARIABLE.containsMatchIn(text)) {
                    secrets += text
                }
                // Nested commands are scanned too, so hook children are covered.
                NestedCommands.childrenOf(command)?.forEach(::scan)
            }
            unit.commands.forEach(::scan)
            if (secrets.isNotEmpty()) addSecrets(secrets)
        }

        // The only place where exceptions become step codes; any other exception takes its class's
        // simple name as the code.
        private fun failureOf(e: Exception): StepFailure = when (e) {
            is StepFailure -> e
            is InterruptedException -> {
                // Restoring the interrupt flag keeps the interruption visible to the caller and to
                // later checks.
                Thread.currentThread().interrupt()
                StepFailure(CANCELLED, "the run was interrupted")
            }
            is NoSuchElementException -> StepFailure("NotFound", e.message ?: "element not found")
            else -> StepFailure(e::class.simpleName ?: "Error", e.message ?: e::class.java.name)
        }

        // Truncates, so 1_999_999 ns counts as 1 ms.
        private fun ms(nanos: Long): Long = nanos / 1_000_000L
    }

    private companion object {
        const val MOCK_URL = "DEVTOOL_MOCK_BASE_URL"
        const val CANCELLED = "Cancelled"
        const val LONG_PRESS_MS = 800L
        /**
         * The longest single sleep between cancellation and deadline checks.
         */
        const val SLICE_MS = 100L
        /**
         * Names start with a letter or underscore and may hold dots; e.g. ${api.url} matches,
         * ${1X} does not.
         */
        val VARIABLE = Regex("""\$\{([A-Za-z_][A-Za-z0-9_.]*)}""")
        /**
         * Case-insensitive, matched as a whole segment bounded by start, end, underscore or dot;
         * e.g. DB_PASSWORD and API_KEY match, KEYBOARD does not.
         */
        val SECRET_NAME = Regex("(?i)(^|[_.])(pass|password|passwd|secret|token|apikey|key|pin)([_.]|$)")
        /**
         * Case-insensitive: pass matches anywhere, pin only between non-letters; e.g. id=pin_code
         * matches, id=spinner does not.
         */
        val PASSWORD_FIELD = Regex("(?i)pass|(^|[^a-z])pin([^a-z]|$)")
    }
}
