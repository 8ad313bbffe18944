package app.zephyr

/** A run index together with its run and the sessions assigned to it. */
data class RunAssignment(val index: Int, val run: FlowNode, val sessions: List<FlowItem>)
