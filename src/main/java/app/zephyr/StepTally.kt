package app.zephyr

import kotlinx.serialization.Serializable

/** Time per phase of one step (keys end in "Ms"), repeat counts per phase, and notes. */
@Serializable
data class StepTally(
    val timesMs: Map<String, Long> = emptyMap(),
    val repeats: Map<String, Int> = emptyMap(),
    val notes: List<String> = emptyList(),
)
