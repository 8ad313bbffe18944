package ge.devtool.app.testmanagement.api

/**
 * A call to the test management server that failed. [Unauthorized] and [TimedOut] fail every later call alike.
 */
sealed class TmsFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server refused the token (HTTP 401 or 403). */
    class Unauthorized(message: String) : TmsFailure(message)

    /** The time budget of the client ran out. */
    class TimedOut(message: String) : TmsFailure(message)

    /** Any other failed call: an error status, an unreadable answer or no connection. */
    class Request(message: String, cause: Throwable? = null) : TmsFailure(message, cause)
}
