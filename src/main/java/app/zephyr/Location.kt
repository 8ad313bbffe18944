package app.zephyr

import kotlinx.serialization.Serializable

/** One element on a baseline screen. */
@Serializable
data class Location(
    val id: String?,
    val label: String?,
    val bounds: Bounds?,
    val enabled: Boolean,
    val role: String?,
)
