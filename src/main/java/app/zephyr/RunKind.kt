/*
 * The two runnable entry kinds; RunPlanner branches on them to build nodes.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/** What a project run entry names: a scenario or a chain. */
@Serializable
enum class RunKind {
    SCENARIO,
    CHAIN,
}
