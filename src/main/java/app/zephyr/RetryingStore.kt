/*
 * Wraps an item store in a TaggedTracker built with this break's launch arguments, delegates every
 * ItemState call to it, and adds a slot for the running command's key.
 */
package app.zephyr

/**
 * The device a break runs on: every launch carries [launchArgs] (this break's entry), and the
 * running command is kept as the key into [baseline], the baseline duration of each command.
 */
class RetryingStore(
    store: ItemState,
    launchArgs: Map<String, String>,
    private val baseline: Map<String, Long>,
) : ItemState by TaggedTracker(store, launchArgs) {
    /**
     * Volatile, so a key set on one thread is visible to reads on another.
     */
    @Volatile
    private var lastKey: String? = null

    /** Marks [key] (a command id, or "unit id/command id" in a scenario) as the running command. */
    fun setLastKey(key: String) {
        lastKey = key
    }
}
