/*
 * Gives Deadline a clock that can be replaced. System measures elapsed time with nanoTime, not the
 * time of day.
 */
package ge.devtool.app.testmanagement.api

/** A monotonic clock in milliseconds. */
fun interface Timing {
    fun nowMs(): Long

    object System : Timing {
        /**
         * Integer division cuts off the part below a millisecond.
         */
        override fun nowMs(): Long = java.lang.System.nanoTime() / 1_000_000
    }
}
