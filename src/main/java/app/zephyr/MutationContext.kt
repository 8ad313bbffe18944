package app.zephyr

/**
 * What [Instrumenter.instrument] plans with: at most [limit] breaks, only in [channels], none on
 * anything in [exclusions], and text breaks keyed through [strings].
 */
data class MutationContext(
    val limit: Int,
    val channels: Set<MutationKind.MutationChannel> = MutationKind.MutationChannel.entries.toSet(),
    val exclusions: ExclusionSet = ExclusionSet.empty(),
    val strings: MutationPlan = MutationPlan.none(),
)
