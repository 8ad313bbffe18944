package app.zephyr

import kotlinx.serialization.Serializable

/** mutation-ignore.json: the assertions, waits and interactions that are never broken or scored. */
@Serializable
data class IgnoreFileData(
    val assertions: List<String> = emptyList(),
    val waits: List<String> = emptyList(),
    val interactions: List<String> = emptyList(),
)
