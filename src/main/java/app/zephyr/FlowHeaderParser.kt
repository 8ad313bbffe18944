package app.zephyr

/** The header of a flow file: its title and its test-management case key, when given. */
data class FlowHeader(
    val title: String? = null,
    val key: String? = null,
)

/** Parses a flow file's header. */
object FlowHeaderParser {
    fun parse(text: String): FlowHeader =
        throw NotImplementedError("issue 3: flow file header format (title, case key)")
}
