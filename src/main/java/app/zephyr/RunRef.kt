package app.zephyr

import kotlinx.serialization.Serializable

/** A scenario or chain of a project, named by its id. */
@Serializable
data class RunRef(
    val kind: RunKind,
    val id: String,
)
