/*
 * A pair of callbacks around each engine command, one at its start and one at its end.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

/** Told when a command starts ([added]) and when it finishes ([removed]). */
interface CommandListener {
    fun added(command: E2eCommand)

    fun removed(command: E2eCommand)
}
