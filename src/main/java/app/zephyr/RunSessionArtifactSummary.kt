/*
 * Serializable record pairing a session id with an optional device serial.
 */
package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ge.devtool.app.e2ecli.RunSessionArtifactSummary")
data class RunSessionArtifactSummary(
    val sessionId: String,
    val deviceSerial: String?,
)
