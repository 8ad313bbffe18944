/*
 * Holds the mock picks of a scenario or chain. A single pick may set a group, a rule, both, or
 * neither.
 */
package ge.devtool.app.model

import kotlinx.serialization.Serializable

/** One mock pick of a scenario or chain: it selects a mock group or picks a single mock rule. */
@Serializable
data class MockSelection(
    val group: String? = null,
    val rule: String? = null,
) {
    /**
     * Rules and groups are collected separately. Null fields are dropped, duplicates are kept
     * once, and LinkedHashSet keeps the order in which each id was first picked.
     */
    companion object {
        /** The ids of the mock rules picked one by one. */
        fun rules(picks: List<MockSelection>): Set<String> = picks.mapNotNullTo(LinkedHashSet()) { it.rule }

        /** The ids of the mock groups picked. */
        fun groups(picks: List<MockSelection>): Collection<String> = picks.mapNotNullTo(LinkedHashSet()) { it.group }
    }
}
