/*
 * A process-wide logging flag that only setEnabled can change.
 */
package ge.devtool.app.storage

/** Switch for the shared library's own diagnostic logging; the command line turns it off. */
object AppLogger {
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads.
     */
    @Volatile
    var isEnabled: Boolean = true
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}
