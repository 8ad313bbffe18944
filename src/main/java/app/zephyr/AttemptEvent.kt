package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A new attempt of the current item begins; it carries no fields. */
@Serializable
@SerialName("ge.devtool.app.e2ecli.AttemptEvent")
data object AttemptEvent : Artifact()
