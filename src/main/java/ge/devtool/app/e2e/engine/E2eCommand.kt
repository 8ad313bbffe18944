/*
 * Defines the shared head of every parsed command. CommandHead carries the fields, and each
 * E2eCommand copies them once when constructed, so subclasses get id, keyword, position, source
 * text and children without redeclaring them.
 */
package ge.devtool.app.e2e.engine

/**
 * What every command has: its [id], the keyword it was parsed from ([commandType]), where it stands
 * in the source ([position]), the command as written without its comment and block brace
 * ([sourceText]) and the commands of its `{ ... }` block, run after it ([children]; null when it has none).
 */
class CommandHead(
    val id: String,
    val commandType: String,
    val position: SourcePosition,
    val sourceText: String = commandType,
    val children: List<E2eCommand>? = null,
)

// One parsed command of a flow. Concrete commands subclass it.
abstract class E2eCommand(head: CommandHead) {
    val id: String = head.id
    val commandType: String = head.commandType
    val position: SourcePosition = head.position
    val sourceText: String = head.sourceText
    val children: List<E2eCommand>? = head.children
}
