/*
 * Turns a PushReport into readable text, either a one-line summary or a padded per-case table.
 * Both take a dryRun flag that swaps "sent" wording for "would be sent". The table's RESULT column
 * comes from rowStatus, and the summary's error count goes through countLabel.
 */
package app.zephyr

import ge.devtool.app.testmanagement.model.PushReport
import ge.devtool.app.testmanagement.model.PushRow
import ge.devtool.app.testmanagement.model.SkipReason

object PushReportFormatter {

    /** One-line summary, e.g. "Zephyr (dry run): 6 would be sent · 1 error". */
    fun summarize(report: PushReport, dryRun: Boolean): String {
        val parts = mutableListOf<String>()
        // The sent count is always added, even at zero, so the summary never ends up with only a
        // prefix.
        parts.add(if (dryRun) "${report.sent} would be sent" else "${report.sent} sent")
        countLabel(report.errors, "error", "errors")?.let(parts::add)

        val alreadySent = report.rows.count { it.skipped == SkipReason.ALREADY_SENT }
        if (alreadySent > 0) parts.add("$alreadySent already sent")

        val notSent = report.rows.count { it.skipped == SkipReason.STATUS_NOT_SENT }
        if (notSent > 0) parts.add("$notSent not sent (status)")

        if (report.notLinkedCount > 0) parts.add("${report.notLinkedCount} not linked")
        if (report.notRunCount > 0) parts.add("${report.notRunCount} not run")

        // Repeated cycle keys collapse, so keys A, A, B give "cycles A, B".
        val cycles = report.cycles.map { it.cycleKey }.distinct()
        if (cycles.isNotEmpty()) parts.add("cycles ${cycles.joinToString()}")

        report.fatalError?.let { parts.add("stopped: $it") }

        val prefix = if (dryRun) "Zephyr (dry run): " else "Zephyr: "
        return prefix + parts.joinToString(" \u00b7 ")
    }

    /** Plain monospace per-case table (KEY / SCENARIO / STATUS / RESULT). */
    fun formatTable(report: PushReport, dryRun: Boolean): List<String> {
        if (report.rows.isEmpty()) return emptyList()

        val headers = listOf("KEY", "SCENARIO", "STATUS", "RESULT")
        val body = report.rows.map { row ->
            listOf(
                row.caseKey,
                row.scenarioName,
                row.statusName ?: "\u2014",
                rowStatus(row, dryRun),
            )
        }

        val all = listOf(headers) + body
        // Only the first three columns get a width, capped at 48 characters; RESULT stays last and
        // unpadded, so long error text is never cut.
        val widths = (0 until 3).map { col -> all.maxOf { it[col].length }.coerceAtMost(48) }

        return all.map { cells ->
            val padded = cells.dropLast(1).mapIndexed { i, cell ->
                cell.take(widths[i]).padEnd(widths[i])
            }
            padded.joinToString("  ") + "  " + cells.last()
        }
    }

    private fun rowStatus(row: PushRow, dryRun: Boolean): String = when {
        // Checks run in order: an error outranks any skip reason, then skips, then the dry-run
        // wording.
        row.error != null -> "error: ${row.error}"
        // trim drops the trailing space when executionKey is null, leaving "already sent".
        row.skipped == SkipReason.ALREADY_SENT -> "already sent ${row.executionKey ?: ""}".trim()
        row.skipped == SkipReason.STATUS_NOT_SENT -> "not sent (status)"
        dryRun -> "would be sent"
        else -> "sent ${row.executionKey ?: ""}".trim()
    }

    /**
     * Zero gives null, so the caller's let adds no part.
     */
    private fun countLabel(count: Int, singular: String, plural: String): String? = when (count) {
        0 -> null
        1 -> "1 $singular"
        else -> "$count $plural"
    }
}
