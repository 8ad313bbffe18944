/*
 * Turns timing records given in milliseconds into fixed-width text lines shown in seconds.
 * formatUnitTimes emits a title, a header, one row per unit with an optional slowest-step line,
 * and a total row. The other public functions each rank steps or build a single line. formatHeader
 * and formatUnitRow must keep the same column order and widths.
 */
package app.zephyr

import java.util.Locale

/**
 * Formats unit and step timings as fixed-width text tables.
 */
internal object ReportFormatter {
    fun formatUnitTimes(units: List<UnitTimingRow>, total: ResultKind): List<String> {
        // Empty input yields no lines at all, not even the title.
        if (units.isEmpty()) return emptyList()
        return buildList {
            add("── ⏱ Time per unit (s) ──")
            add(formatHeader())
            units.forEach { row ->
                add(formatUnitRow((row.index + 1).toString(), row.unitName, row.status.name.lowercase(), row.timing))
                // Only the first entry of slowestSteps is printed, so that list's order decides
                // which step appears.
                row.timing.slowestSteps.firstOrNull()?.let { step ->
                    add("      slowest: ${formatDuration(step.durationMs)}  ${step.label ?: step.unitName}${formatCounts(step.timing.timesMs)}")
                }
            }
            add(formatUnitRow("", "total (${units.size} units)", "", total))
        }
    }

    fun formatSlowSteps(steps: List<StepTimingRow>): List<String> {
        if (steps.isEmpty()) return emptyList()
        // Keeps the 30 longest steps, longest first; the title compares the shown count with the
        // full count.
        val shown = steps.sortedByDescending { it.durationMs }.take(30)
        return buildList {
            add("── ⏱ Steps by cost (top ${shown.size} of ${steps.size}) ──")
            shown.forEach { step ->
                add("  ${formatDuration(step.durationMs).padStart(7)}  ${formatStepLabel(step)}  ${formatCounts(step.timing.timesMs)}")
            }
        }
    }

    fun formatSlowStep(step: StepTimingRow): String =
        "[slow step] ${formatDuration(step.durationMs)}  ${step.unitName} › ${step.label}" +
            (if (step.failed) " (failed)" else "") + "  " + formatCounts(step.timing.timesMs)

    fun formatTally(tally: StepTally): String {
        // Phases under 50 ms are dropped and at most five remain, longest first; e.g. setupMs 1234
        // with 3 repeats becomes "setup 1.23s×3".
        val phases =
            tally.timesMs.entries
                .filter { it.value >= 50 }
                .sortedByDescending { it.value }
                .take(5)
                .map {
                    val repeats = tally.repeats[it.key]?.takeIf { r -> r > 1 }?.let { r -> "×$r" } ?: ""
                    "${it.key.removeSuffix("Ms")} ${formatSecondsTwoDecimals(it.value)}$repeats"
                }
        // A "retries" repeat count, if present, goes last, with the first note in parentheses.
        val retries = tally.repeats["retries"]?.let { "retries $it${tally.notes.firstOrNull()?.let { note -> " ($note)" } ?: ""}" }
        return (phases + listOfNotNull(retries)).joinToString(" · ")
    }

    private val columns = listOf("total", "pre", "setup", "device", "gate", "wait", "other", "app")

    private fun formatHeader(): String = "  ${"#".padStart(3)}  ${"unit".padEnd(30)}  ${"status".padEnd(9)}" +
        columns.joinToString("") { it.padStart(8) } + "steps".padStart(7) + "retry".padStart(7)

    private fun formatUnitRow(index: String, unitName: String, status: String, timing: ResultKind): String {
        val boot = timing.bootMs ?: 0L
        val total = boot + timing.preMs
        val phases = timing.phases
        // Because total is boot plus pre, other is boot minus setup, device, gate and wait,
        // floored at zero; e.g. boot 4000, pre 1000, setup 1500, device 500, wait 1000 give total
        // 5000 and other 1000. App time is shown but not counted in total.
        val other = (total - (timing.preMs + phases.setupMs + phases.deviceMs + phases.gateMs + phases.waitMs)).coerceAtLeast(0)
        val cells = listOf(total, timing.preMs, phases.setupMs, phases.deviceMs, phases.gateMs, phases.waitMs, other, timing.appMs)
        return "  ${index.padStart(3)}  ${fitWidth(unitName, 30)}  ${status.padEnd(9)}" +
            cells.joinToString("") { formatSecondsOneDecimal(it).padStart(8) } + timing.steps.toString().padStart(7) + timing.retries.toString().padStart(7)
    }

    private fun formatStepLabel(step: StepTimingRow): String {
        val label = "${step.unitName} › ${step.label}" + if (step.failed) " ✗" else ""
        return fitWidth(label, 48)
    }

    private fun formatCounts(counts: Map<String, Long>): String = if (counts.isEmpty()) "" else "  (${counts.entries.joinToString(", ") { "${it.key.removeSuffix("Ms")} ${formatSecondsTwoDecimals(it.value)}" }})"

    /**
     * Longer text is cut to width minus one and given an ellipsis, so the cell is always exactly
     * width characters.
     */
    private fun fitWidth(text: String, width: Int): String = if (text.length <= width) text.padEnd(width) else text.take(width - 1) + "…"

    /**
     * Below 10 s two decimals are shown, e.g. 9500 gives "9.50s"; from 10 s on, one decimal, e.g.
     * 12345 gives "12.3s".
     */
    private fun formatDuration(millis: Long): String = if (millis < 10_000) formatSecondsTwoDecimals(millis) else formatSecondsOneDecimal(millis) + "s"

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
     */
    private fun formatSecondsOneDecimal(millis: Long): String = String.format(Locale.ROOT, "%.1f", millis / 1000.0)

    private fun formatSecondsTwoDecimals(millis: Long): String = String.format(Locale.ROOT, "%.2fs", millis / 1000.0)
}
