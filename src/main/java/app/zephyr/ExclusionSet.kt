/*
 * Holds the assertion, wait and interaction names to leave out of mutation. merge unions them
 * field by field, and empty hands out one shared instance because every field is a read-only val.
 */
package app.zephyr

/**
 * What is never broken or scored: the entries of mutation-ignore.json, plus, inside a scenario,
 * what earlier units already check.
 */
data class ExclusionSet(
    val assertions: Set<String> = emptySet(),
    val waits: Set<String> = emptySet(),
    val interactions: Set<String> = emptySet(),
) {
    /** The union of both sets, field by field. */
    fun merge(other: ExclusionSet): ExclusionSet = ExclusionSet(
        assertions = assertions + other.assertions,
        waits = waits + other.waits,
        interactions = interactions + other.interactions,
    )

    companion object {
        private val EMPTY = ExclusionSet()

        fun empty(): ExclusionSet = EMPTY
    }
}
