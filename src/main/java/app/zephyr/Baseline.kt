package app.zephyr

import kotlinx.serialization.Serializable

/** A screen captured in the baseline run, named s1, s2, … in capture order. */
@Serializable
data class Baseline(
    val name: String,
    val title: String?,
    val width: Int,
    val height: Int,
    val locations: List<Location>,
)
