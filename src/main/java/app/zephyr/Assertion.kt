package app.zephyr

import kotlinx.serialization.Serializable

/**
 * One check placed from the baseline: command [id], placed after top-level command [insertAfter]
 * (1-based), of [kind], on the element [locationScope] of screen [baselineRef], with the drag
 * target [expectedTarget]. Its top-level command is the [commandIndex]-th (1-based) of
 * [commandType]; [label] is the nested command's type, empty for a top-level command.
 */
@Serializable
data class Assertion(
    val id: String,
    val insertAfter: Int,
    val kind: Verdict,
    val locationScope: Location?,
    val baselineRef: String?,
    val commandType: String,
    val commandIndex: Int,
    val expectedTarget: Location?,
    val label: String,
)
