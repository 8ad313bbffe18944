package ge.devtool.app.e2e.engine

// 1-based line (and column) of a command in its flow source; null when the command has no source line.
data class SourcePosition(
    val line: Int? = null,
    val column: Int? = null,
)
