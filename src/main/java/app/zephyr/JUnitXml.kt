/*
 * Turns a finished run summary into a JUnit XML document, with one testsuite and one testcase per
 * flow. Each flow's status decides whether it gets a failure or skipped child, and any warnings go
 * into system-out. Every attribute and text value passes through escapeXml, which first redacts
 * secrets through SecretRedaction and then escapes XML special characters.
 */
package app.zephyr

import ge.devtool.app.storage.SecretRedaction

/**
 * Emits JUnit-style XML from a finished [RunArtifactSummary].
 *
 * Flow warnings are written to `<system-out>`.
 */
object JUnitXml {

    fun toXml(run: RunArtifactSummary): String = buildString {
        val cancelledCount = run.flows.count { it.status == StepStatus.CANCELLED }
        // Cancelled flows are reported as failures, so they are added to run.failed; for example,
        // failed=2 plus one cancelled flow gives failures="3".
        val failureCount = run.failed + cancelledCount
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        // The skipped count comes straight from run.skipped, not from counting flows, and errors
        // is always "0".
        append(
            """<testsuite name="${escapeXml(run.runId)}" tests="${run.flows.size}" failures="${failureCount}" skipped="${run.skipped}" errors="0">"""
        ).append('\n')
        append("  <properties>").append('\n')
        append("    <property name=\"scheduleMode\" value=\"${escapeXml(run.scheduleMode)}\"/>").append('\n')
        append("    <property name=\"exitCode\" value=\"${run.exitCode}\"/>").append('\n')
        append("  </properties>").append('\n')
        for (f in run.flows) {
            append("  <testcase classname=\"${escapeXml(f.sessionId)}\" name=\"${escapeXml(f.flowName)}\"")
            // When sourcePath is null, the file attribute falls back to flowId.
            append(" file=\"${escapeXml(f.sourcePath ?: f.flowId)}\"")
            f.deviceSerial?.let { append(" deviceSerial=\"${escapeXml(it)}\"") }
            f.externalKey?.let { append(" externalKey=\"${escapeXml(it)}\"") }
            // A testcase self-closes only when it passed with no warnings; a passed flow with
            // warnings still gets an open tag so system-out can go inside it.
            if (f.status == StepStatus.PASSED && f.warnings.isEmpty()) {
                append("/>").append('\n')
                continue
            }
            append(">").append('\n')
            // Any status other than these four gets an empty body, apart from the warnings block.
            when (f.status) {
                StepStatus.PASSED -> Unit
                StepStatus.FAILED -> {
                    append(
                        """    <failure message="Flow failed" type="${escapeXml(f.status.name)}">${escapeXml(failureDetail(f))}</failure>"""
                    ).append('\n')
                }

                StepStatus.SKIPPED -> {
                    append("""    <skipped message="Flow skipped">${escapeXml(skippedDetail(f))}</skipped>""").append('\n')
                }

                StepStatus.CANCELLED -> {
                    append(
                        """    <failure message="Flow cancelled" type="${escapeXml(f.status.name)}">${escapeXml(failureDetail(f))}</failure>"""
                    ).append('\n')
                }

                else -> Unit
            }
            if (f.warnings.isNotEmpty()) {
                // Each warning is prefixed with "WARNING " and joined with newlines, and the
                // joined text is redacted and escaped as one string.
                append("    <system-out>${escapeXml(f.warnings.joinToString("\n") { formatLog(it) })}</system-out>").append('\n')
            }
            append("  </testcase>").append('\n')
        }
        append("</testsuite>").append('\n')
    }

    /**
     * Used for both FAILED and CANCELLED, with the status name as the first word to tell them
     * apart; null optional fields add no line, and the caller escapes the raw text.
     */
    private fun failureDetail(f: RunFlowArtifactSummary): String {
        return buildString {
            append(f.status.name).append(": ").append(f.flowName)
            append("\nflowId=").append(f.flowId)
            append("\nsessionId=").append(f.sessionId)
            f.deviceSerial?.let { append("\ndeviceSerial=").append(it) }
            f.sourcePath?.let { append("\nsourcePath=").append(it) }
        }
    }

    /**
     * Puts the skip reason, when present, right after the headline and before the identifiers.
     */
    private fun skippedDetail(f: RunFlowArtifactSummary): String {
        return buildString {
            append("SKIPPED: ").append(f.flowName)
            f.skipReason?.let { append("\nreason=").append(it) }
            append("\nflowId=").append(f.flowId)
            append("\nsessionId=").append(f.sessionId)
            f.deviceSerial?.let { append("\ndeviceSerial=").append(it) }
            f.sourcePath?.let { append("\nsourcePath=").append(it) }
        }
    }

    private fun formatLog(e: RunWarningArtifactSummary): String = "WARNING ${e.message}"

    /**
     * Redaction runs on the raw text, and its output is then escaped; s.length is only the
     * starting capacity, since entities make the result longer.
     */
    private fun escapeXml(s: String): String = buildString(s.length) {
        for (ch in SecretRedaction.redact(s)) {
            when (ch) {
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '&' -> append("&amp;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(ch)
            }
        }
    }
}
