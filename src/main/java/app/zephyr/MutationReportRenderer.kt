/*
 * Renders a MutationReport as lines: each flow's score, then each scenario's overall score
 * followed by its units indented further.
 */
package app.zephyr

/** The text summary of a mutation report: one line per flow, scenario and scenario unit. */
object MutationReportRenderer {
    fun render(report: MutationReport): String = buildString {
        append("Mutation check")
        // Each flow is scored alone by wrapping it in a one-element list.
        report.units.forEach { append('\n').append(line("  ", it.name, it.error, listOf(it))) }
        report.scenarios.forEach { scenario ->
            append('\n').append(line("  ", "scenario ${scenario.name}", scenario.failureReason, scenario.units))
            scenario.units.forEach { append('\n').append(line("    ", it.name, it.error, listOf(it))) }
        }
    }

    private fun line(indent: String, name: String, error: String?, units: List<UnitResult>): String {
        // An error replaces the score, so no counts appear for that line.
        if (error != null) return "$indent$name: not measured: $error"
        val counts = units.flatMap { it.results }.groupingBy { it.verdict }.eachCount()
        val caught = counts[BreakVerdict.CAUGHT] ?: 0
        val scored = caught + (counts[BreakVerdict.MISSED] ?: 0)
        // Integer division truncates: 2 caught of 3 scored gives 66%. With no caught or missed
        // breaks, the line shows "no score".
        val score = if (scored > 0) "${caught * 100 / scored}%" else "no score"
        // Only verdicts that occurred appear; a missing map key gives null and is dropped by
        // listOfNotNull.
        val extra = listOfNotNull(
            counts[BreakVerdict.NOT_APPLIED]?.let { "$it not applied" },
            counts[BreakVerdict.ERROR]?.let { "$it launch errors" },
        ).joinToString("") { ", $it" }
        return "$indent$name: $score ($caught of $scored breaks caught$extra)"
    }
}
