/*
 * Target platform of a run; FlowRunner matches ANY to both Android and iOS sessions.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/** The platform a run is meant for; a loose flow file runs on any. */
@Serializable
enum class FlowPlatform {
    ANDROID,
    IOS,
    ANY,
    ;

    companion object {
        val defaultPlatform: FlowPlatform = ANY
    }
}
