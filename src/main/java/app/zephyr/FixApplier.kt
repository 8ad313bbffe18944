package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser

/**
 * Inserts a snippet into a flow's source after the step a check points at. That step is the
 * check's Nth command of its type, found with the engine's parser. The inserted lines take the
 * first command's indent, and the source keeps its line endings.
 */
object FixApplier {
  fun applyFix(source: String, check: Assertion, snippet: String): Result<String> = runCatching {
    require(check.commandIndex > 0) {
      "This check is older than Apply fix: run it again."
    }
    // If the source has any CRLF, the whole result is joined with CRLF, so a mixed file comes back
    // with uniform CRLF endings.
    val eol = if (source.contains("\r\n")) "\r\n" else "\n"
    val sourceLines = source.lines().map { it.removeSuffix("\r") }
    val commands = FlowCommandParser(lenient = true).parse(
      E2eFlowInput(flowId = "fix", flowName = "fix", source = source),
    )
    val commandLines = commands.mapNotNull { it.position.line }
    val firstEventIndex = sourceLines.indexOfFirst { isEventLine(it) }
    // Kept 1-based to match the parser's line numbers, so eventLine - 1 is the index just before
    // the event block.
    val eventLine = if (firstEventIndex >= 0) firstEventIndex + 1 else null

    // the check's Nth command of its type
    val matching = commands.filter { it.commandType == check.commandType }
    // commandIndex is 1-based; null means the unit now has fewer commands of that type than the
    // check saw.
    val target = matching.getOrNull(check.commandIndex - 1)
    val firstCommandLine = commandLines.minOrNull()

    val insertAfter: Int = if (target != null) {
      val line = requireNotNull(target.position.line)
      findInsertLine(sourceLines, line, commandLines, eventLine)
    } else {
      // only a missing launchApp step is allowed: the snippet then goes before the first
      // command, else before the first event block, else at the end
      kotlin.check(check.commandType == "launchApp") {
        "The unit has changed since the check: its ${check.commandType} step ${check.commandIndex} is gone."
      }
      when {
        // take(firstCommandLine - 1) keeps every line above the first command, so the snippet
        // lands just before it.
        firstCommandLine != null -> firstCommandLine - 1
        eventLine != null -> eventLine - 1
        else -> sourceLines.size
      }
    }
    // Only leading spaces are copied, and the indent comes from the first command, not from the
    // target step.
    val indent = firstCommandLine
      ?.let { line -> sourceLines.getOrNull(line - 1) }
      ?.takeWhile { it == ' ' }
      ?: ""
    val head = sourceLines.take(insertAfter)
    val inserted = snippet.lines().map { "$indent$it" }
    val tail = sourceLines.drop(insertAfter)
    (head + inserted + tail).joinToString(eol)
  }

  // lines that open an onComplete or onError block
  private val terminalEvents = listOf("onComplete", "onError")
  /**
   * Only a block opening at column 0 counts; an indented onComplete is not an event line.
   */
  private fun isEventLine(line: String): Boolean =
    terminalEvents.any { line.startsWith("$it {") || line.startsWith("$it{") }

  // the step ends before the next command or the first event block, whichever comes first;
  // returns the line after its last non-blank, non-comment line, or the step's own line
  private fun findInsertLine(lines: List<String>, afterLine: Int, commandLines: List<Int>, eventLine: Int?): Int {
    // end is a 1-based line; with no later boundary it is size + 1, so the scan runs to the last
    // line.
    val end = (commandLines.filter { it > afterLine } + listOfNotNull(eventLine)).minOrNull() ?: (lines.size + 1)
    var last = -1
    // These 0-based indices are the lines after the step up to the boundary. For a step on line 3
    // with the next command on line 7, lines 4 to 6 are scanned.
    for (index in afterLine until end - 1) {
      if (lines[index].isNotBlank() && !isComment(lines[index])) {
        last = index
      }
    }
    // If line 5 is the last code line, this returns 5 and the snippet follows it; trailing blanks
    // and comments stay below the snippet.
    return if (last >= 0) last + 1 else afterLine
  }

  private fun isComment(line: String): Boolean = line.trimStart().startsWith("//")
}
