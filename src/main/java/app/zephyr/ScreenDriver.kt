/*
 * Holds the driver state that the Android and iOS screen drivers share, and the polling and
 * scrolling loops their commands are built on. setEnabled resets state for a run. setTimeout and
 * setScreenName tune the next waits and captures. store records each captured snapshot under the
 * current screen name so lookupEntry can find it later. currentConfig and applyConfig hand the
 * stored snapshots to a replacement driver, while await and scrollTo repeat a probe or a swipe
 * until an element shows up or they give up.
 */
package app.zephyr

import java.io.File

/**
 * What the Android and iOS drivers share: the wait timeout ([commandTimeoutMs], which [setTimeout]
 * caps), the screen name, the snapshots a replacement driver takes over, and the
 * loops that wait for an element and scroll to one.
 */
internal abstract class ScreenDriver(
    private val screenshotDir: File?,
    private val screenshotPrefix: String?,
    private val commandTimeoutMs: Long,
) : ItemState {
    /**
     * Starts at the full command timeout and is only ever lowered by setTimeout, never raised
     * above it.
     */
    protected var waitTimeoutMs = commandTimeoutMs
        private set
    protected var screenName: String? = null
        private set
    /**
     * Insertion-ordered, so snapshots keep the order in which their screen names were first
     * stored; storing again under a name replaces the value but keeps its position.
     */
    private val snapshots = LinkedHashMap<String, ScreenSnapshot>()

    /** What a replacement driver for this device takes over: the stored snapshots. */
    private class State(val snapshots: Map<String, ScreenSnapshot>) : Handler

    /** Prepares for a run: the screen name and the snapshots of an earlier run are forgotten. */
    override fun setEnabled(enabled: Boolean) {
        screenName = null
        snapshots.clear()
    }

    override fun setTimeout(time: Long?) {
        // A null time restores the full timeout and a larger one is capped: with a 30000 ms
        // command timeout, 60000 gives 30000 while 5000 stays 5000.
        waitTimeoutMs = time?.coerceAtMost(commandTimeoutMs) ?: commandTimeoutMs
    }

    override fun setScreenName(name: String?) {
        screenName = name
    }

    override fun lookupEntry(name: String): ScreenSnapshot? = snapshots[name]

    /**
     * toMap makes a copy, so later stores on this driver don't change what the replacement
     * receives.
     */
    override fun currentConfig(): Handler = State(snapshots.toMap())

    override fun applyConfig(config: Handler) {
        // A config of any other type is ignored.
        if (config !is State) return
        // putIfAbsent keeps any snapshot the receiving driver already stored under the same name.
        config.snapshots.forEach { (name, snapshot) -> snapshots.putIfAbsent(name, snapshot) }
    }

    /**
     * Stores [snapshot] under the screen name (without one it is only returned); with a screenshot
     * folder [capture] first saves the screen there as `<screen name>.png`.
     */
    protected fun store(snapshot: ScreenSnapshot, capture: (File) -> Unit): ScreenSnapshot {
        // Without a screen name nothing is captured or stored, and the snapshot comes back
        // unchanged.
        val name = screenName ?: return snapshot
        var stored = snapshot
        if (screenshotDir != null) {
            screenshotDir.mkdirs()
            // The prefix is the folder's path relative to the artifact root, named in events.
            val fileName = "${name.replace(Regex("[/\\\\]"), "_")}.png"
            val file = File(screenshotDir, fileName)
            capture(file)
            // With a prefix the path becomes e.g. "shots/login.png"; without one it is the file's
            // own path.
            stored = snapshot.copy(path = screenshotPrefix?.let { "$it/$fileName" } ?: file.path)
        }
        snapshots[name] = stored
        return stored
    }

    /** Asks [probe] until it finds the element of [selector] on [device], up to the wait timeout. */
    protected fun <T : Any> await(selector: Any, device: String, lastError: () -> String? = { null }, probe: () -> T?): T {
        // nanoTime gives a monotonic deadline, so wall-clock changes don't stretch or cut the
        // wait.
        val deadline = System.nanoTime() + waitTimeoutMs * 1_000_000L
        while (true) {
            // The probe runs before the deadline check, so even a zero timeout tries once.
            probe()?.let { return it }
            if (System.nanoTime() >= deadline) {
                throw NoSuchElementException(
                    "no element matches $selector on $device after $waitTimeoutMs ms" +
                        (lastError()?.let { " (last dump failed: $it)" } ?: ""),
                )
            }
            // With a 1000 ms timeout and instant probes this allows about five tries: at 0, 250,
            // 500, 750 and 1000 ms.
            Thread.sleep(POLL_MS)
        }
    }

    /** Swipes until [visible] holds for the [screen] read; fails once a swipe no longer changes the screen. */
    protected fun <S> scrollTo(selector: Any, screen: () -> S, visible: (S) -> Boolean, swipe: (S) -> Unit) {
        // Each read is compared with the one before the swipe through S's equals; an unchanged
        // screen is taken as the end of the scrollable content.
        var before = screen()
        repeat(MAX_SCROLLS) {
            if (visible(before)) return
            swipe(before)
            val after = screen()
            if (after == before) throw NoSuchElementException("$selector not found after scrolling to the end")
            before = after
        }
        // The read after the tenth swipe hasn't been checked inside the loop, so it gets one last
        // visibility check here.
        if (!visible(before)) throw NoSuchElementException("$selector not found after $MAX_SCROLLS scrolls")
    }

    /**
     * Empty means a null or blank raw selector and every attribute null; an empty-string id still
     * makes the page non-empty.
     */
    protected fun isEmpty(page: Page): Boolean =
        page.selector.isNullOrBlank() && listOf(page.id, page.resourceId, page.contentDesc, page.text, page.name, page.hint)
            .all { it == null }

    /**
     * Falls back to the page's own toString when UiSelector.of throws, so a description is always
     * available for a message.
     */
    protected fun describe(page: Page): String = runCatching { UiSelector.of(page).toString() }.getOrDefault(page.toString())

    private companion object {
        const val POLL_MS = 250L
        const val MAX_SCROLLS = 10
    }
}
