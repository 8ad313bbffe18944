package app.zephyr

import kotlinx.serialization.Serializable

/**
 * The content of mutation.json and coverage.json: one report per flow ([units]) and one per
 * scenario ([scenarios], each holding its units' reports).
 */
@Serializable
data class MutationReport(
    val units: List<UnitResult>,
    val scenarios: List<ReportBuilder> = emptyList(),
)
