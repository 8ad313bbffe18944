package app.zephyr

import kotlinx.serialization.Serializable

/** The mutation settings a report was made with. */
@Serializable
data class ReportOptions(
    val maxMutants: Int,
    val budgetMs: Long? = null,
    val split: MutationSplit = MutationSplit.SPLIT,
)
