package app.zephyr

import kotlinx.serialization.Serializable

/**
 * The report of one flow or scenario unit: the checks its baseline placed and the screens they sit
 * on ([coverage]), the result of each break, and the texts no check covers. [error] says why the
 * unit could not be measured.
 */
@Serializable
data class UnitResult(
    val name: String,
    val coverage: CheckSet,
    val results: List<MutationResult>,
    val uncheckedTexts: List<String>,
    val error: String? = null,
    val reportOptions: ReportOptions? = null,
)
