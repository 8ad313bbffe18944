package app.zephyr

/**
 * Builds a title from the first text block: its first non-empty trimmed line,
 * or its title when there is none, prefixed with `"<label>: "` when a
 * non-blank label is set. Returns `null` when there is no text block.
 */
fun buildTitle(artifacts: List<Artifact>): String? {
    val text = artifacts.filterIsInstance<TextBlock>().firstOrNull() ?: return null
    // A body of only blank lines falls back to the title.
    val just = text.body.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: text.title
    // A whitespace-only label counts as absent.
    val label = text.label?.trim()?.takeIf { it.isNotEmpty() }
    return if (label != null) "$label: $just" else just
}
