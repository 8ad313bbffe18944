/*
 * Drives one Android device through adb. Every lookup re-runs `uiautomator dump`, parses the XML
 * into Node records and matches them against a UiSelector, then acts with `input` at the node's
 * centre. Element methods go through find, which polls dump through the base class's await until a
 * match appears; snapshots and scrolling reuse the same dump. launchedApp records the last app
 * started so stop can force-stop it, while endSession only closes the SDK handle.
 */
package app.zephyr

import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.time.Duration.Companion.seconds

/**
 * The Android driver of one device ([deviceSerial]): the in-app SDK driver when [active]
 * is set, the UIAutomator shell otherwise.
 *
 * Elements are found in the `uiautomator dump` hierarchy and acted on with `input`; selectors are
 * `id=<resource id>`, `text="<text>"` (or a bare quoted string), `desc="<content description>"`.
 * Lookups wait up to the wait timeout. With an in-app SDK handle the element commands still go
 * through the shell; the handle is closed with the session.
 */
internal class DriverSession(
    private val deviceSerial: String?,
    screenshotDir: File?,
    screenshotPrefix: String?,
    commandTimeoutMs: Long,
    private val active: DriverHandle?,
) : ScreenDriver(screenshotDir, screenshotPrefix, commandTimeoutMs) {
    /**
     * Set only after am start reports success; stop does nothing while it is null.
     */
    private var launchedApp: String? = null

    /**
     * Resolved on each call, so a session without a serial fails only when a device command is
     * attempted.
     */
    private val serial: String
        get() = requireNotNull(deviceSerial) { "no Android device serial for this driver" }

    override fun launchApp(name: String) = launch(name, emptyMap())

    override fun launchAppWith(name: String, options: RequestOptions) = launch(name, options.tags)

    /** Starts [appId] afresh (`am start -S`), passing [arguments] as string extras. */
    private fun launch(appId: String, arguments: Map<String, String>) {
        // Each argument becomes a quoted string extra, e.g. {user: a b} gives ` --es 'user' 'a
        // b'`.
        val extras = arguments.entries.joinToString("") { (key, value) -> " --es ${quote(key)} ${quote(value)}" }
        val output = ShellRunner.startApp(serial, ADB_TIMEOUT, appId, extras)
        // Success is judged from am start's text: `Status: ok` must appear and `Error` must not.
        check("Status: ok" in output && "Error" !in output) {
            "could not launch $appId on $serial: ${output.trim().ifEmpty { "no output from am start" }}"
        }
        launchedApp = appId
    }

    override fun tapElement(item: Page) {
        val node = find(item)
        // A disabled match fails the step instead of being tapped.
        check(node.enabled) { "${describe(item)} is disabled" }
        tap(node)
    }

    override fun clearItem(item: Page) {
        val node = find(item)
        // Taps to focus, then jumps to the end and sends one delete per character of the text seen
        // in the dump, e.g. `abc` sends three KEYCODE_DEL.
        tap(node)
        if (node.text.isNotEmpty()) {
            adb("shell", "input keyevent KEYCODE_MOVE_END" + " KEYCODE_DEL".repeat(node.text.length))
        }
    }

    override fun typeInto(item: Page, label: String) {
        if (!isEmpty(item)) tap(find(item))
        // Spaces are sent as `%s`, the form that `input text` reads as a space.
        val typed = label.replace(" ", "%s")
        adbChecked("shell", "input text ${quote(typed)}")
    }

    override fun isItemReady(item: Page): Boolean {
        val selector = UiSelector.of(item)
        return dump().any { it.matches(selector) }
    }

    override fun isItemEnabled(item: Page): Boolean = find(item).enabled

    override fun readText(item: Page): String = find(item).text

    override fun dragElement(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?) {
        val from = find(first)
        val to = find(requireNotNull(second) { "drag needs a target element" })
        // Swipes from the centre of the source to the centre of the target over the given time,
        // 1000 ms by default.
        adbChecked("shell", "input swipe ${from.centerX} ${from.centerY} ${to.centerX} ${to.centerY} ${time ?: 1_000L}")
    }

    override fun longPressElement(item: Page?, source: Metadata?, time: Long?) {
        val node = find(requireNotNull(item) { "long press needs an element" })
        // A swipe that starts and ends at the same point holds the press for the given time, 800
        // ms by default.
        adbChecked("shell", "input swipe ${node.centerX} ${node.centerY} ${node.centerX} ${node.centerY} ${time ?: 800L}")
    }

    /** Scrolls down until [item] is on screen; fails once a swipe no longer changes the screen. */
    override fun scrollToElement(item: Page) {
        val selector = UiSelector.of(item)
        // scrollTo re-dumps after each swipe and stops on a match; the lambda swipes over the
        // first scrollable node, or over the root when none scrolls.
        scrollTo(selector, ::dump, { nodes -> nodes.any { it.matches(selector) } }) { nodes ->
            val area = nodes.firstOrNull { it.scrollable } ?: nodes.firstOrNull()
                ?: throw NoSuchElementException("$selector not found: the screen is empty")
            val x = area.centerX
            // Swipes from three quarters to one quarter of the area's height, e.g. top 200 and
            // bottom 1000 give a swipe from 800 up to 400 in 300 ms.
            val top = area.top + (area.bottom - area.top) / 4
            val bottom = area.bottom - (area.bottom - area.top) / 4
            adbChecked("shell", "input swipe $x $bottom $x $top 300")
        }
    }

    override fun setKey(key: String) {
        // Keys are looked up in KEYS case-insensitively; any other key fails with the list of
        // known names.
        val code = KEYS[key.lowercase()] ?: throw IllegalArgumentException(
            "unknown key `$key` (known: ${KEYS.keys.joinToString(", ")})",
        )
        adbChecked("shell", "input keyevent $code")
    }

    /**
     * The elements on screen now, stored under the screen name; with a screenshot folder and a
     * screen name the screen is also saved there as `<screen name>.png`.
     */
    override fun currentSnapshot(): ScreenSnapshot? {
        val nodes = dump()
        val root = nodes.firstOrNull()
        // Width and height come from the root node's right and bottom, and are 0 when the dump is
        // empty.
        val snapshot = ScreenSnapshot(
            title = screenName,
            width = root?.right ?: 0,
            height = root?.bottom ?: 0,
            entries = nodes.filter { it.resourceId.isNotEmpty() || it.text.isNotEmpty() || it.desc.isNotEmpty() }.map {
                ScreenSnapshot.Entry(
                    id = it.resourceId.substringAfter(":id/").ifEmpty { null },
                    label = it.text.ifEmpty { it.desc }.ifEmpty { null },
                    bounds = listOf(it.left, it.top, it.right, it.bottom),
                    enabled = it.enabled,
                    role = it.className.substringAfterLast('.').ifEmpty { null },
                    checked = if (it.checkable) it.checked else null,
                    desc = it.desc.ifEmpty { null },
                )
            },
        )
        return store(snapshot) { file -> ShellRunner.runToFile(serial, ADB_TIMEOUT, file, "exec-out", "screencap", "-p") }
    }

    override fun stop() {
        val app = launchedApp ?: return
        adbChecked("shell", "am force-stop $app")
    }

    override fun endSession() {
        active?.close()
    }

    /** Runs [command] through `adb shell` on this device. */
    override fun shell(command: String): String? {
        val serial = requireNotNull(deviceSerial) { "no device serial for `adb shell $command`" }
        return ShellRunner.run(serial, ADB_TIMEOUT, "shell", command)
    }

    // --- the hierarchy --------------------------------------------------------------------------

    /** One node of the UIAutomator hierarchy. */
    private data class Node(
        val resourceId: String,
        val text: String,
        val desc: String,
        val className: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val enabled: Boolean,
        val checked: Boolean,
        val checkable: Boolean,
        val scrollable: Boolean,
    ) {
        val centerX: Int get() = (left + right) / 2
        val centerY: Int get() = (top + bottom) / 2
    }

    /**
     * An id selector matches the full resource id or its short form after `:id/`, e.g. `login`
     * matches `com.app:id/login`; any kind other than id or text is compared with the description.
     */
    private fun Node.matches(selector: UiSelector): Boolean = when (selector.kind) {
        "id" -> resourceId == selector.value || resourceId.endsWith(":id/${selector.value}")
        "text" -> text == selector.value
        else -> desc == selector.value
    }

    /** Waits up to the wait timeout for an element matching [page]. */
    private fun find(page: Page): Node {
        val selector = UiSelector.of(page)
        var lastError: String? = null
        // An IllegalStateException from a failed dump is kept as lastError for await's failure
        // message while polling continues; a successful dump clears it.
        return await(selector, serial, { lastError }) {
            try {
                dump().firstOrNull { it.matches(selector) }.also { lastError = null }
            } catch (e: IllegalStateException) {
                lastError = e.message
                null
            }
        }
    }

    /** The current screen's nodes in document order, the root first. */
    private fun dump(): List<Node> {
        // The dump is written to a file on the device and read back with cat in a separate call.
        val dumped = adb("shell", "uiautomator dump $DUMP_PATH")
        check("dumped to" in dumped) { "uiautomator dump failed: ${dumped.trim()}" }
        val xml = ShellRunner.runChecked(serial, ADB_TIMEOUT, "shell", "cat $DUMP_PATH")
        val factory = DocumentBuilderFactory.newInstance()
        // Any DOCTYPE in the dump makes parsing fail.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val document = factory.newDocumentBuilder()
            .parse(InputSource(StringReader(xml.substring(xml.indexOf('<').coerceAtLeast(0)))))
        val elements = document.getElementsByTagName("node")
        return (0 until elements.length).map { index ->
            val node = elements.item(index) as Element
            // Parses `[l,t][r,b]`, e.g. `[0,63][1080,210]` gives left 0, top 63, right 1080 and
            // bottom 210; a bounds attribute that does not parse becomes all zeros.
            val bounds = BOUNDS.find(node.getAttribute("bounds"))?.groupValues?.drop(1)?.map { it.toInt() }
                ?: listOf(0, 0, 0, 0)
            // enabled is true unless the attribute says false; the other flags are true only when
            // the attribute says true.
            Node(
                resourceId = node.getAttribute("resource-id"),
                text = node.getAttribute("text"),
                desc = node.getAttribute("content-desc"),
                className = node.getAttribute("class"),
                left = bounds[0],
                top = bounds[1],
                right = bounds[2],
                bottom = bounds[3],
                enabled = node.getAttribute("enabled") != "false",
                checked = node.getAttribute("checked") == "true",
                checkable = node.getAttribute("checkable") == "true",
                scrollable = node.getAttribute("scrollable") == "true",
            )
        }
    }

    private fun tap(node: Node) {
        adbChecked("shell", "input tap ${node.centerX} ${node.centerY}")
    }

    private fun adb(vararg args: String): String = ShellRunner.run(serial, ADB_TIMEOUT, *args)

    private fun adbChecked(vararg args: String): String = ShellRunner.runChecked(serial, ADB_TIMEOUT, *args)

    /**
     * quote wraps a value in single quotes and turns each `'` into `'\''`, e.g. it's becomes
     * `'it'\''s'`.
     */
    private companion object {
        const val DUMP_PATH = "/sdcard/window_dump.xml"
        val ADB_TIMEOUT = 30.seconds
        val BOUNDS = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")
        val KEYS = mapOf("back" to "KEYCODE_BACK", "enter" to "KEYCODE_ENTER", "home" to "KEYCODE_HOME")

        /** Quotes [value] for the device shell, which splits the command line `adb shell` passes on. */
        fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
    }
}
