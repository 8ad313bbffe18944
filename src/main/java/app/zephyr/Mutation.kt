package app.zephyr

import kotlinx.serialization.Serializable

/** One planned break: its id, its operator, the thing it breaks and where it sits in the unit. */
@Serializable
data class Mutation(
    val mutationId: String,
    val operator: MutationKind,
    val key: MutationKey,
    val plan: MutationSpec,
)

/**
 * The thing a break breaks: an element id (channel ELEMENT) or a string key (channel TEXT). Equal
 * keys name the same target, so a target counts once across devices.
 */
@Serializable
data class MutationKey(
    val channel: MutationKind.MutationChannel,
    val target: String,
)

/**
 * Where a break sits: [unitIndex] is the 1-based step of the unit whose check it targets;
 * [targetRank] is that step's rank across a scenario (unit position × 100 000 + step), set only
 * when the break runs inside a scenario.
 */
@Serializable
data class MutationSpec(
    val unitIndex: Int,
    val targetRank: Int? = null,
)
