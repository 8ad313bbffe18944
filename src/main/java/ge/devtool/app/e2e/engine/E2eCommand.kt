package ge.devtool.app.e2e.engine

// One parsed command of a flow. Concrete commands subclass it; `position` is where it stands in the source.
abstract class E2eCommand {
    abstract val id: String
    abstract val commandType: String
    abstract val position: SourcePosition

    // The commands nested in a composite command, run in its place; null when it has none.
    open val children: List<E2eCommand>? get() = null
}
