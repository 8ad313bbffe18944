/*
 * Counts runs per watcher name under a lock, so concurrent watchers of one scope share one count.
 */
package app.zephyr

/**
 * Shared by the watchers of one scope: the watcher runs they make are counted against it, each
 * watcher up to [cap] runs, after which it is no longer watched.
 */
class Tally {
    /**
     * isGone turns true once count has returned 8 for that name.
     */
    val cap = 8
    private val runs = HashMap<String, Int>()

    /** Counts one more run of watcher [name]; its runs so far. */
    @Synchronized
    fun count(name: String): Int = runs.merge(name, 1, Int::plus)!!

    @Synchronized
    fun isGone(name: String): Boolean = (runs[name] ?: 0) >= cap
}
