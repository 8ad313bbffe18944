package ge.devtool.app.e2e.engine

// Parses a flow's source into its commands. A lenient parser skips lines it does not understand.
class FlowCommandParser(private val lenient: Boolean = false) {
    fun parse(input: E2eFlowInput): List<E2eCommand> =
        throw NotImplementedError("issue 3: flow command parser")
}
