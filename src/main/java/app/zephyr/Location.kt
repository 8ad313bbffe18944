package app.zephyr

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One element on a baseline screen; [desc], its content description, is matched but not written. */
@Serializable
data class Location(
    val id: String?,
    val label: String?,
    val bounds: Bounds?,
    val enabled: Boolean,
    val role: String?,
    @Transient val desc: String? = null,
)
