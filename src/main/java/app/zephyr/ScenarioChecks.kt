package app.zephyr

// Есть ли у узла сценария шаги: в собственной meta или в событиях его артефакта.
val FlowNode.hasSteps: Boolean
    get() = meta?.refs?.isNotEmpty() == true ||
        artifact?.hasNestedSteps() == true

// Рекурсивно ищет событие с непустыми шагами, спускаясь во вложенные артефакты.
private fun ArtifactSpec.hasNestedSteps(): Boolean {
    // Depth-first search that stops at the first event with non-empty steps, either its own or
    // nested. An artifact with no events gives false.
    for (event in events) {
        if (event.meta?.refs?.isNotEmpty() == true) return true
        if (event.artifact?.hasNestedSteps() == true) return true
    }
    return false
}
