/*
 * Bundles a flow item with its index, step outcome and string-keyed unit results.
 */
package app.zephyr

data class AssignmentResult(
    val index: Int,
    val session: FlowItem,
    val outcome: StepState,
    val units: Map<String, UnitRunResult>,
)
