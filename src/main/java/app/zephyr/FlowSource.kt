package app.zephyr

import kotlinx.serialization.Serializable

/** A flow file: its id, display name and text. */
@Serializable
data class FlowSource(
    val id: String,
    val name: String,
    val content: String,
    val path: String = id,
    val alias: String? = null,
)
