package ge.devtool.app.e2e.engine

// One flow handed to the engine: its id, display name, source text and, if known, the file it came from.
data class E2eFlowInput(
    val flowId: String,
    val flowName: String,
    val source: String,
    val sourcePath: String? = null,
)
