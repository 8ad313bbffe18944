/*
 * Enumerates the kinds of steps and checks; only WAIT is active, so only its checks are placed
 * after the command, on the following screen.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/**
 * The kind of a step and of the check placed on it. An [active] kind is placed when its command
 * has finished without error, on the screen after it; the others when the command starts, on the
 * screen before it.
 */
@Serializable
enum class Verdict(val active: Boolean = false) {
    TARGET,
    WAIT(active = true),
    DRAG,
    SELECTOR,
    TYPE,
    KEY,
    SCOPE,
    WITHIN_SCOPE,
    NO_BASELINE,
    IGNORED,
    UNKNOWN,
}
