/*
 * Either the devices to run or a reason why there are none; callers branch on the subtype.
 */
package app.zephyr

/** What [PresetPlanner] makes of a preset and the connected devices. */
sealed class PlanResult

/** The preset's devices that are connected, with notes on the rest, and its retries and fail-fast. */
data class PlanSuccess(
    val notes: List<String>,
    val devices: List<DeviceSpec>,
    val retries: Int,
    val failFast: Boolean,
) : PlanResult()

/**
 * The reason names the preset and every device it wanted.
 */
data class PlanFailure(val reason: String) : PlanResult()
