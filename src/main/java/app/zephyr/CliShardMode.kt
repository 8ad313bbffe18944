package app.zephyr

/** The resolved split mode and its bucket count. */
data class CliShardMode(val type: RunScope, val count: Int)
