package app.zephyr

import kotlinx.serialization.Serializable

/** An element's rectangle in screen pixels. */
@Serializable
data class Bounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
