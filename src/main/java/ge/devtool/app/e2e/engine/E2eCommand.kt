package ge.devtool.app.e2e.engine

// One parsed command of a flow. Concrete commands subclass it; `position` is where it stands in the source.
abstract class E2eCommand {
    abstract val id: String
    abstract val commandType: String
    abstract val position: SourcePosition

    // The command as written in the flow, without its comment and block brace.
    open val sourceText: String get() = commandType

    // The commands of the command's `{ ... }` block, run after it; null when it has none.
    open val children: List<E2eCommand>? get() = null
}
