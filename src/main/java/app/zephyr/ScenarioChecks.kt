package app.zephyr

// Whether a scenario node has steps: in its own meta or in the events of its artifact.
val FlowNode.hasSteps: Boolean
    get() = meta?.refs?.isNotEmpty() == true ||
        artifact?.hasNestedSteps() == true

// Looks for an event with non-empty steps, descending into nested artifacts.
private fun ArtifactSpec.hasNestedSteps(): Boolean {
    // Depth-first search that stops at the first event with non-empty steps, either its own or
    // nested. An artifact with no events gives false.
    for (event in events) {
        if (event.meta?.refs?.isNotEmpty() == true) return true
        if (event.artifact?.hasNestedSteps() == true) return true
    }
    return false
}
