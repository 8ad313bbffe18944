package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/** Why a linked case was not sent. */
@Serializable
enum class SkipReason {
    /** The ledger shows it was already sent to the same cycle. */
    ALREADY_SENT,

    /** Its status has no execution status to send (a stopped scenario). */
    STATUS_NOT_SENT,
}
