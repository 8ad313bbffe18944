/*
 * Builds the label that reports show for a break's target.
 */
package app.zephyr

/** A human label for what a break targets. */
object MutationDescriber {
    /**
     * An element target shows its label from the baseline screens when one is known, as
     * `id “label”`; anything else shows its bare target.
     */
    fun describe(mutation: Mutation, checks: CheckSet): String {
        val target = mutation.key.target
        if (mutation.key.channel == MutationKind.MutationChannel.TEXT) return "of string $target"
        // Screens and their locations are searched in order, and the first location with that id
        // supplies the label.
        val label = checks.screens.asSequence()
            .flatMap { it.locations.asSequence() }
            .firstOrNull { it.id == target }
            ?.label
        // A null or empty label leaves the bare id; otherwise the result looks like btn_ok “Save”.
        return if (label.isNullOrEmpty()) target else "$target “$label”"
    }
}
