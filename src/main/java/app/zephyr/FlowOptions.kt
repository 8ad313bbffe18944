/*
 * Suite scheduling modes; FlowRunner gives ALL one assignment per session, and every other mode
 * one assignment per platform.
 */
package app.zephyr

/** How a suite is scheduled over its devices. */
enum class FlowOptions {
    CROSS_PLATFORM,
    SINGLE,
    MULTI,
    SPLIT,
    ALL,
    ;

    companion object {
        /** The schedule of a suite built from one flow. */
        val DEFAULT = SINGLE
    }
}
