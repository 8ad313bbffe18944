/*
 * Turns a stream of run events into readable progress lines that are passed to output. Each input
 * line is decoded from JSON into an Artifact, and a line that does not decode is echoed unchanged.
 * Step numbering uses three fields: the total, a counter and an id-to-position map. A run start
 * event resets them, and both step-started and skipped-step handling share them. A run start event
 * therefore has to arrive before step events, or positions show a total of 0.
 */
package app.zephyr

import kotlinx.serialization.json.Json

internal class RunEventPrinter(private val output: (String) -> Unit) {
    /**
     * Events are told apart by their "type" field, and extra fields are ignored, so events that
     * carry more data still decode instead of being echoed raw.
     */
    private val json = Json(from = Json) {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
    }
    private var totalSteps = 0
    private var stepCount = 0
    private val stepIndexes = mutableMapOf<String, Int>()

    fun handleLine(line: String) {
        // Only a zero-length line is dropped. A whitespace-only line still reaches the decoder and
        // is echoed when decoding fails.
        if (line.isEmpty()) {
            return
        }

        // Any decode failure becomes null, so plain text such as tool logs is printed as it is.
        val event = runCatching { json.decodeFromString<Artifact>(line) }.getOrNull()
        if (event != null) {
            handleEvent(event)
        } else {
            output(line)
        }
    }

    fun handleEvent(event: Artifact) {
        when (event) {
            is RunStartEvent -> {
                totalSteps = event.flowCount
                // Clearing the counter and map restarts numbering at 1 for each run, so step ids
                // from an earlier run get fresh positions.
                stepCount = 0
                stepIndexes.clear()
                output("▶ Run ${event.runId} · ${event.flowCount} ${"flow".pluralize(event.flowCount)} · ${event.sessionCount} ${"session".pluralize(event.sessionCount)} · schedule=${event.schedule}")
            }
            is SessionEvent -> output("  session ${event.item.id} · ${event.item.name} · ${event.item.device?.name ?: "(no device)"}")
            is StepStartedEvent -> {
                // Each step id gets a stable 1-based position the first time it is seen.
                val stepIndex = stepIndexes.getOrPut(event.step.id) {
                    stepCount++
                    stepCount
                }
                output("")
                output("▶ [$stepIndex/$totalSteps] ${event.step.title}")
            }
            is CommandEvent -> Unit
            is StepFinishedEvent -> output(
                event.error?.let { error ->
                    "  ⚠ ${event.label ?: "(command)"}${event.durationMs?.let { " ${it.toDisplayDuration()}" }.orEmpty()}${event.metrics.formatWastedWait(event.waitNames)}  failed, continuing: ${error.type}: ${error.message}"
                } ?: "  ✓ ${event.label ?: "(command)"}${event.durationMs?.let { " ${it.toDisplayDuration()}" }.orEmpty()}${event.metrics.formatWastedWait(event.waitNames)}",
            )
            is StepErrorEvent -> {
                output("  ✗ ${event.label ?: "(command)"}  ${event.code}: ${event.message}")
                // The screenshot line is printed only when the error carries a screenshot.
                event.screenshot?.let { output("    screenshot: $it") }
            }
            is LogEvent -> output("  · log: ${event.message}")
            is WatcherRunResult -> output("  ${WatcherStatusFormatter.describeWatcher(event)}")
            is ErrorEvent -> output(formatStepResult(event))
            is FinishEvent -> formatAttempt(event)?.let(output)
            is StartEvent -> formatRetry(event)?.let(output)
            is AttemptEvent -> Unit
            is RunSummaryEvent -> {
                // The total is derived from the counts. For example, 3 passed, 1 failed and 2
                // skipped gives "3/6 passed".
                val total = event.passed + event.failed + event.skipped
                // The icon follows the exit code, not the failed count.
                val icon = if (event.exitCode == 0) "✓" else "✗"
                output("")
                output("$icon Run completed · ${event.passed}/$total passed · ${event.failed} failed · ${event.skipped} skipped (exit ${event.exitCode})")
            }
        }
    }

    private fun formatStepResult(event: ErrorEvent): String {
        val icon = when (event.status) {
            StepStatus.PASSED -> "✓"
            StepStatus.FAILED -> "✗"
            StepStatus.SKIPPED -> "○"
            StepStatus.BLOCKED -> "⊘"
            else -> "·"
        }
        val duration = event.durationMs?.let { " (${it.toDisplayDuration()})" } ?: ""
        return "$icon ${event.status.name.lowercase()}$duration"
    }

    private fun formatAttempt(event: FinishEvent): String? {
        return when {
            // An attempt number of 0 marks a step that was skipped before any attempt ran.
            event.status == StepStatus.SKIPPED && event.attemptNumber == 0 -> {
                // A step skipped before any attempt never produces a StepStartedEvent, so it takes its
                // position from the same counter here.
                val stepIndex = stepIndexes.getOrPut(event.stepId) {
                    stepCount++
                    stepCount
                }
                "\n○ [$stepIndex/$totalSteps] ${event.stepName}  skipped (${event.skipReason ?: "not run"})"
            }
            // This check runs before the attempt-count check, so a continue-on-failure step
            // reports its attempts even after a single try.
            event.continueOnFailure -> "  ↳ failed after ${event.formatAttemptCount()}; scenario continues (onFailure: continue)"
            // Single-attempt finishes print nothing. For example, attempt 2 of 3 with status
            // PASSED gives "passed after 2/3 attempts".
            event.attemptCount > 1 -> "  ↳ ${event.status.name.lowercase()} after ${event.formatAttemptCount()}"
            else -> null
        }
    }

    private fun FinishEvent.formatAttemptCount(): String =
        "$attemptNumber/$attemptCount ${"attempt".pluralize(attemptCount)}"

    private fun formatRetry(event: StartEvent): String? {
        // First attempts stay silent, and only attempt 2 or later prints a retry line.
        if (event.attempt < 2) {
            return null
        }
        // The plural follows maxAttempts. For example, attempt 2 of 3 gives "2/3 attempts".
        val suffix = "${event.attempt}/${event.maxAttempts} ${"attempt".pluralize(event.maxAttempts)}"
        return "↳ ${event.stepName}: ${event.outcome.name.lowercase()} after $suffix (--retries)"
    }

    private fun Map<String, Long>.formatWastedWait(waitNames: List<String>): String {
        val wastedMs = this["wastedWaitMs"]
        // A missing or sub-second wasted wait adds nothing, so 800 ms produces no suffix.
        if (wastedMs == null || wastedMs < 1000) {
            return ""
        }
        return "  (${DurationFormatter.formatDuration(wastedMs)} ${DurationFormatter.formatNames(waitNames)})"
    }

    /**
     * Only a count of exactly 1 stays singular, so 0 gives "flows".
     */
    private fun String.pluralize(count: Int): String = if (count == 1) this else this + "s"

    /**
     * For example, 999 prints "999ms" and 1500 prints "1.5s", with the decimal separator taken
     * from the default locale.
     */
    private fun Long.toDisplayDuration(): String =
        if (this < 1000L) "${this}ms" else "%.1fs".format(this / 1000.0)
}
