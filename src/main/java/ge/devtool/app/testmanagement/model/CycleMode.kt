/*
 * Names the two ways a push picks its cycle; JSON holds them in lower case.
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the test cycle of a push is chosen: made up from a name template, or fixed per project. */
@Serializable
enum class CycleMode {
    @SerialName("auto")
    AUTO,

    @SerialName("fixed")
    FIXED,
}
