package app.zephyr

import kotlinx.serialization.Serializable

/**
 * One event of a run's JSONL stream. The JSON "type" field names the subtype (see the
 * `@SerialName` of each), and [RunEventPrinter] lists every subtype, so a new event needs a branch
 * there too.
 */
@Serializable
sealed class Artifact
