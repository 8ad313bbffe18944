/*
 * Prunes a flow tree down to the flow sources a predicate accepts while keeping its shape.
 * filterTree filters the root's own lines and its artifact, and filterGroups recurses through
 * nested groups the same way. Any level where nothing matches comes back null, so empty branches
 * vanish all the way up.
 */
package app.zephyr

fun filterTree(
    tree: FlowNode,
    predicate: (FlowSource) -> Boolean,
): FlowNode? {
    val filteredMeta = tree.meta?.let { filterLines(it, predicate) }
    val filteredSpec = tree.artifact?.let { filterGroups(it, predicate) }
    // Returns null when no line matches, which also covers a tree with neither meta nor artifact.
    if (filteredMeta == null && filteredSpec == null) return null
    return tree.copy(
        meta = filteredMeta,
        artifact = filteredSpec,
    )
}

private fun filterLines(
    meta: FlowMeta,
    predicate: (FlowSource) -> Boolean,
): FlowMeta? {
    // Kept refs stay in their original order, e.g. refs [a, b, c] with only b matching become [b].
    val kept = meta.refs.filter { predicate(it.source) }
    return if (kept.isEmpty()) null else meta.copy(refs = kept)
}

private fun filterGroups(
    spec: ArtifactSpec,
    predicate: (FlowSource) -> Boolean,
): ArtifactSpec? {
    val kept = spec.events.mapNotNull { group ->
        val groupMeta = group.meta?.let { filterLines(it, predicate) }
        val groupSpec = group.artifact?.let { filterGroups(it, predicate) }
        // A group survives only if some line at any depth inside it matches; emptied groups are
        // dropped, never kept as empty shells.
        if (groupMeta == null && groupSpec == null) {
            null
        } else {
            group.copy(
                meta = groupMeta,
                artifact = groupSpec,
            )
        }
    }
    return if (kept.isEmpty()) null else spec.copy(events = kept)
}
