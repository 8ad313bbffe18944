/*
 * Builds per-unit mutation reports and renders a whole report as pretty-printed JSON through one
 * shared Json instance.
 */
package app.zephyr

import kotlinx.serialization.json.Json

/** Builds unit reports and turns a whole report into JSON text. */
object ReportEncoder {
    /**
     * encodeDefaults writes fields still at their default values too, so null and empty entries
     * appear in the JSON.
     */
    private val json = Json { prettyPrint = true; encodeDefaults = true }

    fun unitResult(
        name: String,
        checks: CheckSet,
        results: List<MutationResult>,
        uncheckedTexts: List<String>,
    ): UnitResult = UnitResult(name, checks, results, uncheckedTexts)

    fun encode(report: MutationReport): String = json.encodeToString(MutationReport.serializer(), report)
}
