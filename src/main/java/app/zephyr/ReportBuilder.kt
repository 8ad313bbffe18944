/*
 * Holds a scenario's mutation report as serializable data; forScenario starts one from a name and
 * unit reports, and callers add the reason or options by copy.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/**
 * The report of a scenario, measured as a whole: the reports of its units, and why it could not be
 * measured ([failureReason]).
 */
@Serializable
data class ReportBuilder(
    val name: String,
    val units: List<UnitResult>,
    val failureReason: String? = null,
    val reportOptions: ReportOptions? = null,
) {
    companion object {
        fun forScenario(name: String, reports: List<UnitResult>): ReportBuilder = ReportBuilder(name, reports)
    }
}
