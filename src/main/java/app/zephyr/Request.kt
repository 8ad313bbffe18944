package app.zephyr

/** What a command acts on. */
interface Request

/** A request for the element [page] selects. */
data class BatchRequest(val page: Page?) : Request
