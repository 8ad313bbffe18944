package app.zephyr

/** The requested split mode and its optional bucket count. */
data class CliShardRequest(val type: RunScope, val count: Int?)
