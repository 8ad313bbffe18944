package app.zephyr

import kotlinx.serialization.Serializable

/** The checks a baseline run placed on a unit, and the screens (s1, s2, …) they were placed on. */
@Serializable
data class CheckSet(
    val name: String,
    val comparisons: List<Assertion>,
    val screens: List<Baseline>,
)
