/*
 * Parses flow text into a tree of commands, one line at a time. parse keeps two lists that it
 * passes to readLine: the finished top-level nodes, and a stack of blocks still waiting for their
 * `}`. readLine removes `//` comments with commentStart. It then asks builderFor for a closure
 * that checks the line now and builds the command later. The closure runs in Node.toCommand only
 * after every line has been read, because a command's id and its nested commands are not known
 * until then. tokenize splits arguments, and `"` quotes can join spaces into one argument.
 */
package ge.devtool.app.e2e.engine

import app.zephyr.BatchRequest
import app.zephyr.CheckCommand
import app.zephyr.ClickCommand
import app.zephyr.DragCommand
import app.zephyr.FillCommand
import app.zephyr.HookCommand
import app.zephyr.HoverCommand
import app.zephyr.KeyCommand
import app.zephyr.LaunchAppCommand
import app.zephyr.NavigateCommand
import app.zephyr.Page
import app.zephyr.ScrollCommand
import app.zephyr.SelectCommand
import app.zephyr.SelectorCommand
import app.zephyr.TargetCommand
import app.zephyr.ToggleCommand
import app.zephyr.TypeCommand
import app.zephyr.UiSelector
import app.zephyr.WaitCommand

/**
 * Parses a flow's source into its commands: one command per line, `<word> <args>`, `//` comments
 * (outside quotes), `#` header lines and blank lines skipped. A line ending in `{` opens a block of
 * nested commands up to its `}` line; `onComplete {` and `onError {` open at column 0 only.
 * Top-level commands get the ids `<flowId>-<n>` (1-based, in line order), nested ones
 * `<parentId>-nested-<n>`.
 *
 * A strict parser throws an [IllegalArgumentException] naming the flow and line of the first line
 * it does not understand; a lenient one skips such lines (and the blocks they open).
 */
class FlowCommandParser(private val lenient: Boolean = false) {
    /**
     * `top` collects the top-level nodes in line order. `open` is the stack of blocks whose `}`
     * has not come yet, with the innermost one last.
     */
    fun parse(input: E2eFlowInput): List<E2eCommand> {
        val top = mutableListOf<Node>()
        val open = ArrayDeque<Node>()
        input.source.lines().forEachIndexed { index, raw ->
            val lineNo = index + 1
            val line = raw.removeSuffix("\r")
            try {
                readLine(line, lineNo, top, open)
            } catch (e: FlowSyntaxException) {
                // In lenient mode the error is swallowed. The line adds no node, except for a
                // placeholder block that readLine may push so the later `}` still has a block to
                // close.
                if (!lenient) throw IllegalArgumentException("${input.flowName}:$lineNo: ${e.message}")
            }
        }
        // Only the innermost unclosed block is reported. A lenient parser keeps every command it
        // read, even inside blocks that never close.
        if (!lenient) {
            open.lastOrNull()?.let { block ->
                throw IllegalArgumentException("${input.flowName}:${block.line}: the block opened here has no closing `}`")
            }
        }
        // Ids follow the order of top-level nodes only: a flow with id "login" and three top-level
        // commands gives "login-1" to "login-3", whatever lines lie between them.
        return top.filter { it.build != null }.mapIndexed { index, node -> node.toCommand("${input.flowId}-${index + 1}") }
    }

    /** One read line: its command builder (null for a skipped line that opened a block) and its block's lines. */
    private class Node(
        val line: Int,
        val build: ((String, List<E2eCommand>?) -> E2eCommand)?,
        val children: MutableList<Node> = mutableListOf(),
    ) {
        /**
         * Children are numbered from this command's id, so the first child of "login-2" is
         * "login-2-nested-1". A block with no commands passes null, not an empty list.
         */
        fun toCommand(id: String): E2eCommand {
            val nested = children.filter { it.build != null }
                .mapIndexed { index, child -> child.toCommand("$id-nested-${index + 1}") }
            return requireNotNull(build)(id, nested.ifEmpty { null })
        }
    }

    /**
     * The message carries no position; parse adds the flow name and line number in front of it.
     */
    private class FlowSyntaxException(message: String) : Exception(message)

    private fun readLine(raw: String, lineNo: Int, top: MutableList<Node>, open: ArrayDeque<Node>) {
        /**
         * Comments are cut before anything else, so a `//` inside quotes stays. Only the end is
         * trimmed, so the leading spaces are still there to measure the column.
         */
        val code = raw.substring(0, commentStart(raw)).trimEnd()
        val text = code.trim()
        /**
         * The text has already been trimmed here, so an indented `#` line is skipped as well.
         */
        if (text.isEmpty() || text.startsWith("#")) return
        /**
         * Only a line that is exactly `}` closes a block. It pops the innermost open block.
         */
        if (text == "}") {
            if (open.isEmpty()) throw FlowSyntaxException("`}` closes no block")
            open.removeLast()
            return
        }
        /**
         * The column is 1-based: "  click x" gives 3, and a line with no indentation gives 1.
         */
        val column = code.indexOfFirst { !it.isWhitespace() } + 1
        // A last `{` opens a block only outside quotes, where a `//` in its place would start a comment.
        val opensBlock = text.endsWith("{") && commentStart(text.dropLast(1) + "//") == text.length - 1
        val body = if (opensBlock) text.dropLast(1).trimEnd() else text
        val node = try {
            Node(lineNo, builderFor(body, lineNo, column, open.isEmpty(), opensBlock))
        } catch (e: FlowSyntaxException) {
            // A skipped line that opens a block still takes its `}`, and its block is dropped.
            if (opensBlock) open.addLast(Node(lineNo, null))
            // Rethrown so that parse decides between reporting the line and skipping it.
            throw e
        }
        (open.lastOrNull()?.children ?: top).add(node)
        if (opensBlock) open.addLast(node)
    }

    /**
     * Arguments, arity and selectors are checked now, so errors carry this line. The returned
     * closure only builds the command once its id and children are known.
     */
    private fun builderFor(
        body: String,
        line: Int,
        column: Int,
        atTop: Boolean,
        opensBlock: Boolean,
    ): (String, List<E2eCommand>?) -> E2eCommand {
        val tokens = tokenize(body)
        val word = tokens.first().raw
        val args = tokens.drop(1)
        val position = SourcePosition(line, column)
        // Each command gets its id, its word, its line and column, the body without the block
        // brace, and its nested commands.
        fun make(build: (CommandHead) -> E2eCommand): (String, List<E2eCommand>?) -> E2eCommand =
            { id, children -> build(CommandHead(id, word, position, body, children)) }
        when (word) {
            "onComplete", "onError" -> {
                // Hooks must start a line with no indentation and lie outside any block, so they
                // only ever sit at the top level.
                if (column != 1 || !atTop) throw FlowSyntaxException("`$word {` opens at column 0, outside any block")
                if (!opensBlock) throw FlowSyntaxException("`$word` needs a block: `$word {`")
                arity(word, args, 0, 0)
                return make { HookCommand(it) }
            }
            "launchApp" -> {
                arity(word, args, 0, 1)
                val appId = args.firstOrNull()?.value
                return make { LaunchAppCommand(it, appId) }
            }
            "click", "hover", "scroll", "toggle", "target", "navigate" -> {
                arity(word, args, 1, 1)
                // Only an unquoted `back` means going back. A quoted "back" goes on to be checked
                // as a selector.
                if (word == "navigate" && args[0].raw == "back") {
                    return make { NavigateCommand(it, null) }
                }
                val page = selector(args[0])
                return when (word) {
                    "click" -> make { ClickCommand(it, page) }
                    "hover" -> make { HoverCommand(it, page) }
                    "scroll" -> make { ScrollCommand(it, page) }
                    "toggle" -> make { ToggleCommand(it, page) }
                    "navigate" -> make { NavigateCommand(it, page) }
                    else -> make { TargetCommand(it, BatchRequest(page)) }
                }
            }
            "fill", "select" -> {
                arity(word, args, 2, 2)
                val request = BatchRequest(selector(args[0]))
                val value = args[1].value
                return if (word == "fill") {
                    make { FillCommand(it, request, value) }
                } else {
                    make { SelectCommand(it, request, value) }
                }
            }
            "type" -> {
                arity(word, args, 1, 2)
                // With one argument there is no selector and the argument is the text. For
                // example, `type "hi"` types into no particular element, while `type id=name "hi"`
                // targets `id=name`.
                val page = if (args.size == 2) selector(args[0]) else null
                val value = args.last().value
                return make { TypeCommand(it, page, value) }
            }
            "wait" -> {
                arity(word, args, 1, 1)
                // Only plain digits become a time: "1500" waits 1500 ms. Anything else, including
                // "1.5s" or a number too long for a Long, must be a selector to wait for.
                val millis = args[0].raw.takeIf { it.all(Char::isDigit) }?.toLongOrNull()
                val page = if (millis == null) selector(args[0]) else null
                return make { WaitCommand(it, millis, page) }
            }
            "drag" -> {
                arity(word, args, 2, 2)
                val from = BatchRequest(selector(args[0]))
                val to = BatchRequest(selector(args[1]))
                return make { DragCommand(it, from, to) }
            }
            "selector" -> {
                arity(word, args, 1, 1)
                val raw = args[0].value
                if (raw.isBlank()) throw FlowSyntaxException("`selector` needs a selector, e.g. selector \"id=title\"")
                return make { SelectorCommand(it, raw) }
            }
            "key" -> {
                arity(word, args, 1, 1)
                val key = args[0].value
                // Key names must match one of KEYS exactly, so "Enter" is rejected.
                if (key !in KEYS) throw FlowSyntaxException("unknown key `$key` (known: ${KEYS.joinToString(", ")})")
                return make { KeyCommand(it, null, key) }
            }
            "check" -> {
                arity(word, args, 1, 2)
                val page = selector(args[0])
                // The second argument is optional. When it is left out, the expected value is
                // null.
                val expected = args.getOrNull(1)?.value
                return make { CheckCommand(it, page, expected) }
            }
            else -> throw FlowSyntaxException("unknown command `$word` (known: ${WORDS.joinToString(", ")})")
        }
    }

    /**
     * The message gives one count when min and max are equal, otherwise a range: `type` with 3
     * arguments reports "1 to 2".
     */
    private fun arity(word: String, args: List<Token>, min: Int, max: Int) {
        if (args.size < min || args.size > max) {
            val wanted = if (min == max) "$min" else "$min to $max"
            throw FlowSyntaxException("`$word` takes $wanted argument(s), got ${args.size}")
        }
    }

    /** A selector as written: `id=..`, `text=".."`, `desc=".."` or a bare quoted text. */
    private fun selector(token: Token): Page {
        // A selector is accepted when UiSelector.parseOrNull gives a non-empty value. Page
        // receives the raw text, quotes included.
        val raw = token.raw
        val ok = !UiSelector.parseOrNull(raw)?.value.isNullOrEmpty()
        if (!ok) throw FlowSyntaxException("`$raw` is not a selector (use id=..., text=\"...\", desc=\"...\" or \"text\")")
        return Page(selector = raw)
    }

    /** One argument: [raw] as written, [value] without its quotes and escapes. */
    private class Token(val raw: String, val value: String)

    /**
     * Splits on whitespace outside quotes. A quote may start in the middle of a token: `text="Sign
     * in"` is one token, with raw `text="Sign in"` and value `text=Sign in`.
     */
    private fun tokenize(text: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            if (text[i].isWhitespace()) {
                i++
                continue
            }
            val start = i
            val value = StringBuilder()
            while (i < text.length && !text[i].isWhitespace()) {
                if (text[i] == '"') {
                    i++
                    while (true) {
                        // The line ended inside a quote.
                        if (i >= text.length) throw FlowSyntaxException("unclosed quote")
                        val c = text[i]
                        // Inside quotes a backslash keeps the next character literally, so `\"`
                        // adds a quote character instead of closing the quote.
                        if (c == '\\' && i + 1 < text.length) {
                            value.append(text[i + 1])
                            i += 2
                        } else if (c == '"') {
                            i++
                            break
                        } else {
                            value.append(c)
                            i++
                        }
                    }
                } else {
                    value.append(text[i])
                    i++
                }
            }
            val raw = text.substring(start, i)
            tokens += Token(raw, value.toString())
        }
        return tokens
    }

    /**
     * KEYS are the accepted key names. WORDS only lists the command names in error messages, so it
     * has to be kept in step with builderFor's branches by hand.
     */
    private companion object {
        val KEYS = listOf("back", "enter", "home")
        val WORDS = listOf(
            "launchApp", "click", "fill", "type", "select", "wait", "drag", "navigate", "selector",
            "hover", "scroll", "key", "check", "toggle", "target", "onComplete", "onError",
        )
    }
}

/** Where a `//` comment starts outside quotes, or the line's length. */
internal fun commentStart(line: String): Int {
    // `quoted` flips at each unescaped `"`, so a `//` counts as a comment only between quote
    // pairs.
    var quoted = false
    var i = 0
    while (i < line.length) {
        when {
            // Inside quotes a backslash skips the character after it, together with the `i++` at
            // the end of the loop, so `\"` does not end the quote.
            line[i] == '\\' && quoted -> i++
            line[i] == '"' -> quoted = !quoted
            !quoted && line.startsWith("//", i) -> return i
        }
        i++
    }
    return line.length
}
