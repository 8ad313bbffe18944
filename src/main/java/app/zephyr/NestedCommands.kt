/*
 * Reads the child list of an E2eCommand so composite commands can be walked.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

// Child commands of a composite command; null for a command without children.
object NestedCommands {
    fun childrenOf(command: E2eCommand): List<E2eCommand>? = command.children
}
