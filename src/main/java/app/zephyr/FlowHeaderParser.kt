/*
 * Reads the leading # lines of a flow file into a FlowHeader. parse steps through the lines until
 * the first line that is not a comment, filling each field at most once.
 */
package app.zephyr

/**
 * The header of a flow file: its title, its test-management case key, the app it launches and its
 * tags, when given.
 */
data class FlowHeader(
    val title: String? = null,
    val key: String? = null,
    val appId: String? = null,
    val tags: List<String> = emptyList(),
)

/**
 * Parses a flow file's header: the `#` lines before its first command, e.g. `# title: Log in`,
 * `# case: SHOP-T1`, `# app: com.example.shop`, `# tags: smoke, login`. Other `#` lines, blank
 * lines and `//` comments among them are skipped; the first other line ends the header. A repeated
 * field takes its first value.
 */
object FlowHeaderParser {
    /**
     * Field names may contain only letters, so # app-id: x is skipped, and the value is everything
     * after the first colon: # title: A: B gives A: B.
     */
    private val field = Regex("""^#\s*([A-Za-z]+)\s*:\s*(.*)$""")

    fun parse(text: String): FlowHeader {
        var header = FlowHeader()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("//")) continue
            if (!line.startsWith("#")) break
            val match = field.matchEntire(line) ?: continue
            // An empty value doesn't claim the field, so a later line can still set it.
            val value = match.groupValues[2].trim().ifEmpty { null } ?: continue
            header = when (match.groupValues[1].lowercase()) {
                "title" -> if (header.title == null) header.copy(title = value) else header
                "case" -> if (header.key == null) header.copy(key = value) else header
                "app" -> if (header.appId == null) header.copy(appId = value) else header
                "tags" -> if (header.tags.isEmpty()) {
                    // E.g. smoke, , login gives [smoke, login]; if every item is blank, tags stay
                    // empty, so a later tags line still counts.
                    header.copy(tags = value.split(',').map { it.trim() }.filter { it.isNotEmpty() })
                } else {
                    header
                }
                else -> header
            }
        }
        return header
    }
}
