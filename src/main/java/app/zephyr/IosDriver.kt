/*
 * Drives an iOS app for the test engine through WebDriverAgent's HTTP API. IosDriver picks each
 * device's WebDriverAgent URL from DS_WDA_URL and builds a WdaDriver, optionally with an SdkCheck.
 * WdaDriver opens one session when constructed, then turns each ScreenDriver action into element
 * lookups and calls through the private Wda client. On simulators it uses xcrun simctl for launch,
 * terminate and screenshots. Every call shares that session id, so endSession comes last, and the
 * SDK check runs after the first launch that passes it.
 */
package app.zephyr

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Creates iOS drivers: WebDriverAgent ([create], [createBooted]) or the in-app SDK ([physicalDriver],
 * [bootedDriver]) on a physical device (by UDID) or a simulator (`booted` is the booted one).
 *
 * Every driver drives the app's elements through WebDriverAgent at [wdaUrl] (setting `DS_WDA_URL`,
 * default `http://localhost:8100`). The in-app SDK drivers first check the app's SDK when the app is
 * launched and, per [DriverCheckHint.iosAutoFallback], go on with WebDriverAgent after a warning or
 * fail with the hint's suggestion.
 */
internal object IosDriver {
    /**
     * Used when DS_WDA_URL has neither a pair for the device nor a plain URL, including when it is
     * unset.
     */
    const val DEFAULT_WDA_URL = "http://localhost:8100"

    /**
     * Where the WebDriverAgent of [udid] listens: its `UDID=URL` pair in `DS_WDA_URL` (pairs are
     * comma-separated), else the plain URL there, else [DEFAULT_WDA_URL].
     */
    fun wdaUrl(udid: String): String = wdaUrls().let { it[udid] ?: it[""] ?: DEFAULT_WDA_URL }

    /** Refuses a run on two or more iOS devices ([udids]) where one has no `UDID=URL` pair of its own. */
    fun requireOwnWda(udids: List<String>) {
        val missing = udids.filter { it !in wdaUrls() }
        require(udids.size < 2 || missing.isEmpty()) {
            "iOS device(s) ${missing.joinToString()} have no WebDriverAgent of their own: with several iOS devices " +
                "DS_WDA_URL takes one UDID=URL pair per device, comma-separated"
        }
    }

    /** `DS_WDA_URL`'s URLs by udid; a plain URL is under "". */
    private fun wdaUrls(): Map<String, String> = System.getenv("DS_WDA_URL").orEmpty().split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }
        .associate { entry -> entry.split('=', limit = 2).let { if (it.size == 2 && ':' !in it[0]) it[0] to it[1] else "" to entry } }
        .mapValues { it.value.trim().trimEnd('/') }

    /**
     * Physical device with the SDK check: the simulator flag is false, so launch, terminate and
     * screenshots go through WebDriverAgent. The SDK notice is logged first, then the session
     * opens at once, so a WebDriverAgent that is down fails here.
     */
    fun physicalDriver(
        udid: String,
        screenshotDirectory: File?,
        waitTimeoutMs: Long,
        artifactPrefix: String?,
        log: (String) -> Unit,
        hint: DriverCheckHint,
    ): ItemState = WdaDriver(udid, false, wdaUrl(udid), screenshotDirectory, artifactPrefix, waitTimeoutMs, SdkCheck(udid, hint, log))

    /**
     * Same as physicalDriver but with no SdkCheck, so launches are never followed by an SDK status
     * call.
     */
    fun create(udid: String, screenshotDirectory: File?, waitTimeoutMs: Long, artifactPrefix: String?): ItemState =
        WdaDriver(udid, false, wdaUrl(udid), screenshotDirectory, artifactPrefix, waitTimeoutMs, null)

    /**
     * Simulator variant: device goes to simctl as the simulator id and also selects its own
     * DS_WDA_URL pair.
     */
    fun bootedDriver(
        device: String,
        screenshotDirectory: File?,
        waitTimeoutMs: Long,
        artifactPrefix: String?,
        log: (String) -> Unit,
        hint: DriverCheckHint,
    ): ItemState = WdaDriver(device, true, wdaUrl(device), screenshotDirectory, artifactPrefix, waitTimeoutMs, SdkCheck(device, hint, log))

    fun createBooted(device: String, screenshotDirectory: File?, waitTimeoutMs: Long, artifactPrefix: String?): ItemState =
        WdaDriver(device, true, wdaUrl(device), screenshotDirectory, artifactPrefix, waitTimeoutMs, null)

    /**
     * The in-app SDK check. The SDK lives in the app, so it is checked once the app has been
     * launched: `GET http://127.0.0.1:<SDK port>/status` (a simulator shares the host's network; a
     * physical device needs that port forwarded to it) must answer within two seconds ([DriverSpec.statusOf]).
     */
    class SdkCheck(private val device: String, private val hint: DriverCheckHint, private val log: (String) -> Unit) {
        // Logged when the check is built, before the driver opens its session, so the notice
        // appears even if the app is never launched.
        init {
            log("in-app SDK mode on $device: the app's SDK is checked when the flow launches the app")
        }

        /** Runs the check after [appId] was launched; throws when the SDK is missing and fallback is off. */
        fun afterLaunch(appId: String) {
            val endpoint = "http://127.0.0.1:${DriverSpec.SDK_PORT}"
            // Only an IOException counts as the SDK missing; an answer without a version still
            // passes and is logged as unknown.
            val version = try {
                (DriverSpec.statusOf(endpoint)["version"] as? JsonPrimitive)?.content
            } catch (e: IOException) {
                val reason = "the in-app SDK of $appId didn't answer at $endpoint/status: ${e.message ?: e.javaClass.simpleName}"
                // With fallback off the throw comes after the app is already running, and the
                // driver's sdkChecked stays false.
                if (!hint.iosAutoFallback) {
                    throw IllegalStateException(
                        "iOS driver ${IosDriverMode.IN_APP_SDK.name} could not start and Auto fallback is off: " +
                            "$reason. ${hint.suggestion}",
                        e,
                    )
                }
                log(
                    "⚠️ The in-app SDK didn't answer, so this run uses WebDriverAgent instead, because Auto " +
                        "fallback is on (--ios-auto-fallback off fails the run instead). ${hint.suggestion} " +
                        "Reason: $reason",
                )
                // Returning normally marks the check done; element actions are unaffected, since
                // they always go through WebDriverAgent.
                log("active: WebDriverAgent (fallback — requested ${IosDriverMode.IN_APP_SDK.name} unavailable)")
                return
            }
            log("active: ${IosDriverMode.IN_APP_SDK.name} v${version ?: "unknown"}")
        }
    }
}

/**
 * The iOS driver of one device ([udid]; `booted` for the booted simulator): elements are found,
 * tapped, typed into and read through WebDriverAgent at [wdaUrl]. On a [simulator] the app is
 * launched, terminated and photographed with `xcrun simctl`; on a physical device through
 * WebDriverAgent. Launch arguments reach the app as `-KEY VALUE` process arguments.
 *
 * Selectors are `id=<accessibility identifier>`, `text="<label or value>"` (or a bare quoted string)
 * and `desc="<accessibility label>"`. Lookups wait up to the wait timeout. iOS has no back key:
 * `back` taps the navigation bar's back button.
 */
internal class WdaDriver(
    private val udid: String,
    private val simulator: Boolean,
    wdaUrl: String,
    screenshotDir: File?,
    screenshotPrefix: String?,
    commandTimeoutMs: Long,
    private val sdkCheck: IosDriver.SdkCheck?,
    private val simctl: SimctlClient = SimctlClient(),
) : ScreenDriver(screenshotDir, screenshotPrefix, commandTimeoutMs) {
    /**
     * Both the client and the session are made in the constructor, so building a driver already
     * needs a reachable WebDriverAgent; openSession first GETs /status.
     */
    private val wda = Wda(wdaUrl, udid)
    private val session: String = wda.openSession()
    /**
     * Replaced on every launch; stop terminates only the last launched app and does nothing before
     * any launch.
     */
    private var launchedApp: String? = null
    private var sdkChecked = false

    override fun launchApp(name: String) = launch(name, emptyMap())

    /**
     * Only the options' tags are passed on, as launch arguments.
     */
    override fun launchAppWith(name: String, options: RequestOptions) = launch(name, options.tags)

    /** Starts [appId] afresh with [arguments] as `-KEY VALUE` process arguments. */
    private fun launch(appId: String, arguments: Map<String, String>) {
        // Each pair becomes two arguments in map order, e.g. {locale: fr} gives [-locale, fr].
        val args = arguments.flatMap { (key, value) -> listOf("-$key", value) }
        if (simulator) {
            simctl.launch(udid, appId, args)
        } else {
            // XCUIApplication's launch terminates a running instance first.
            wda.post(
                "/session/$session/wda/apps/launch",
                buildJsonObject {
                    put("bundleId", appId)
                    putJsonArray("arguments") { args.forEach { add(JsonPrimitive(it)) } }
                    putJsonObject("environment") { }
                },
            )
        }
        // Recorded before the SDK check, so stop still terminates an app whose launch the check
        // refused.
        launchedApp = appId
        // A refusal throws and leaves the check pending, so every later launch is refused too.
        if (sdkCheck != null && !sdkChecked) {
            sdkCheck.afterLaunch(appId)
            sdkChecked = true
        }
    }

    override fun tapElement(item: Page) {
        val element = find(item)
        // Tapping a disabled element fails the step with the element's description instead of
        // sending the click.
        check(isEnabled(element)) { "${describe(item)} is disabled" }
        wda.post("/session/$session/element/$element/click", EMPTY)
    }

    override fun clearItem(item: Page) {
        wda.post("/session/$session/element/${find(item)}/clear", EMPTY)
    }

    override fun typeInto(item: Page, label: String) {
        val body = buildJsonObject {
            // Both fields carry the same text, e.g. "ab" gives value [a, b] and text "ab".
            putJsonArray("value") { label.forEach { add(JsonPrimitive(it.toString())) } }
            put("text", label)
        }
        // When isEmpty(item) holds, no element is looked up and the keys go to the session-wide
        // keys endpoint.
        if (isEmpty(item)) {
            wda.post("/session/$session/wda/keys", body)
        } else {
            wda.post("/session/$session/element/${find(item)}/value", body)
        }
    }

    /**
     * Unlike the other actions this does not wait: one lookup, true only if some match is
     * displayed now.
     */
    override fun isItemReady(item: Page): Boolean = visibleNow(Locator.of(item))

    /**
     * Waits for the element, then treats any answer other than an explicit false as enabled.
     */
    override fun isItemEnabled(item: Page): Boolean = isEnabled(find(item))

    /**
     * A null or non-primitive text answer reads as an empty string, not as an error.
     */
    override fun readText(item: Page): String =
        (wda.get("/session/$session/element/${find(item)}/text") as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()

    override fun dragElement(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?) {
        val from = rect(find(first))
        val to = rect(find(requireNotNull(second) { "drag needs a target element" }))
        // Drags from centre to centre. time is in milliseconds and defaults to 1000, e.g. 250
        // becomes 0.25 seconds.
        drag(from.centerX, from.centerY, to.centerX, to.centerY, (time ?: 1_000L) / 1000.0)
    }

    override fun longPressElement(item: Page?, source: Metadata?, time: Long?) {
        // The press lasts time milliseconds, 800 by default, sent in seconds.
        val element = find(requireNotNull(item) { "long press needs an element" })
        wda.post(
            "/session/$session/wda/element/$element/touchAndHold",
            buildJsonObject { put("duration", (time ?: 800L) / 1000.0) },
        )
    }

    /** Scrolls down until [item] is on screen; fails once a swipe no longer changes the screen. */
    override fun scrollToElement(item: Page) {
        val locator = Locator.of(item)
        // Each swipe runs at mid-width from three quarters to one quarter of the window height
        // over 0.3 seconds, e.g. a 390x844 window swipes from (195, 633) to (195, 211). The window
        // size is fetched again on every swipe, and ::source gives scrollTo the page source to
        // tell whether a swipe changed the screen.
        scrollTo(locator, ::source, { visibleNow(locator) }) {
            val size = wda.get("/session/$session/window/size") as? JsonObject
                ?: throw IllegalStateException("WebDriverAgent gave no window size")
            val width = size.number("width")
            val height = size.number("height")
            drag(width / 2, height * 3 / 4, width / 2, height / 4, 0.3)
        }
    }

    override fun setKey(key: String) {
        // Keys match case-insensitively. home calls a path outside the session, and enter sends a
        // newline through the session's keys endpoint.
        when (key.lowercase()) {
            "home" -> wda.post("/wda/homescreen", EMPTY)
            "enter" -> wda.post("/session/$session/wda/keys", buildJsonObject { putJsonArray("value") { add(JsonPrimitive("\n")) } })
            "back" -> {
                // Looked up once without waiting, so a back button that is still appearing is
                // reported missing.
                val button = wda.findOne(session, BACK_BUTTON) ?: throw IllegalStateException(
                    "no back button on this screen of $udid (iOS has no back key; `back` taps the navigation bar's back button)",
                )
                wda.post("/session/$session/element/$button/click", EMPTY)
            }
            else -> throw IllegalArgumentException("unknown key `$key` (known: back, enter, home)")
        }
    }

    /**
     * The elements on screen now (from WebDriverAgent's source), stored under the screen name; with
     * a screenshot folder and a screen name the screen is also saved there as `<screen name>.png`.
     */
    override fun currentSnapshot(): ScreenSnapshot? {
        // WebDriverAgent's page source is XML; DOCTYPE declarations are refused before parsing.
        val document = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }.newDocumentBuilder().parse(InputSource(StringReader(source())))
        val root = document.documentElement
        val all = document.getElementsByTagName("*")
        // Every element under the root is listed flat in document order, dropping nesting.
        // Elements marked visible=false, or with no name, label or value, are skipped.
        val entries = (0 until all.length).map { all.item(it) as Element }
            .filter { it !== root && it.getAttribute("visible") != "false" }
            .filter { el -> listOf("name", "label", "value").any { el.getAttribute(it).isNotEmpty() } }
            .map { el ->
                val x = el.int("x")
                val y = el.int("y")
                // Bounds are left, top, right, bottom, e.g. x=10 y=20 width=100 height=40 gives
                // [10, 20, 110, 60]. Role strips the XCUIElementType prefix, so
                // XCUIElementTypeButton gives Button. checked is set only for checkable types,
                // where value 1 means on and anything else off; other elements get null.
                ScreenSnapshot.Entry(
                    id = el.getAttribute("name").ifEmpty { null },
                    label = el.getAttribute("label").ifEmpty { el.getAttribute("value") }.ifEmpty { null },
                    bounds = listOf(x, y, x + el.int("width"), y + el.int("height")),
                    enabled = el.getAttribute("enabled") != "false",
                    role = el.getAttribute("type").ifEmpty { el.tagName }.removePrefix("XCUIElementType").ifEmpty { null },
                    checked = if (el.getAttribute("type").ifEmpty { el.tagName } in CHECKABLE) el.getAttribute("value") == "1" else null,
                )
            }
        // Width and height come from the root element's attributes and are 0 when absent; the
        // title is the current screen name.
        val snapshot = ScreenSnapshot(title = screenName, width = root.int("width"), height = root.int("height"), entries = entries)
        // The lambda writes the image into the file store hands it: through simctl on simulators,
        // otherwise from WebDriverAgent's base64 answer, decoded with the MIME decoder, which
        // tolerates line breaks.
        return store(snapshot) { file ->
            if (simulator) {
                simctl.screenshot(udid, file)
            } else {
                val encoded = (wda.get("/session/$session/screenshot") as? JsonPrimitive)?.content
                    ?: throw IllegalStateException("WebDriverAgent sent no screenshot")
                file.writeBytes(Base64.getMimeDecoder().decode(encoded))
            }
        }
    }

    override fun stop() {
        // Does nothing before a launch; the app stays recorded, so a second stop sends terminate
        // again.
        val app = launchedApp ?: return
        if (simulator) {
            simctl.terminate(udid, app)
        } else {
            wda.post("/session/$session/wda/apps/terminate", buildJsonObject { put("bundleId", app) })
        }
    }

    override fun endSession() {
        // Deletes the session opened in the constructor, which every other call on this driver
        // uses.
        wda.delete("/session/$session")
    }

    // --- elements -------------------------------------------------------------------------------

    /** A WebDriverAgent locator: strategy and value. */
    private data class Locator(val using: String, val value: String, val shown: String) {
        /**
         * Messages built from a Locator show the selector as written, never the predicate.
         */
        override fun toString(): String = shown

        companion object {
            fun of(page: Page): Locator {
                val selector = UiSelector.of(page)
                val value = selector.value
                // id selectors use the accessibility id strategy. text matches label or value, and
                // every other kind, such as desc, matches label only, e.g. text="OK" becomes label
                // == "OK" OR value == "OK".
                return when (selector.kind) {
                    "id" -> Locator("accessibility id", value, "$selector")
                    "text" -> Locator("predicate string", "label == ${literal(value)} OR value == ${literal(value)}", "$selector")
                    else -> Locator("predicate string", "label == ${literal(value)}", "$selector")
                }
            }

            /** An NSPredicate string literal. */
            fun literal(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        }
    }

    private data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        /**
         * Integer halves, so centres round down, e.g. x 10 with width 5 gives 12.
         */
        val centerX: Int get() = x + width / 2
        val centerY: Int get() = y + height / 2
    }

    /** Waits up to the wait timeout for an element matching [page]; its WebDriverAgent element id. */
    private fun find(page: Page): String {
        val locator = Locator.of(page)
        // findOne turns a missing element into null for await to retry on; other WebDriverAgent
        // errors are thrown out of findOne.
        return await(locator, udid) { wda.findOne(session, locator) }
    }

    /** One look, no wait: is an element matching [locator] displayed now? */
    private fun visibleNow(locator: Locator): Boolean {
        // Any non-array answer counts as not visible; each match is asked, so one displayed match
        // among hidden ones is enough.
        val found = wda.post(
            "/session/$session/elements",
            buildJsonObject {
                put("using", locator.using)
                put("value", locator.value)
            },
        ) as? JsonArray ?: return false
        return found.mapNotNull { Wda.elementId(it) }.any { element ->
            (wda.get("/session/$session/element/$element/displayed") as? JsonPrimitive)?.booleanOrNull == true
        }
    }

    private fun isEnabled(element: String): Boolean =
        (wda.get("/session/$session/element/$element/enabled") as? JsonPrimitive)?.booleanOrNull != false

    private fun rect(element: String): Rect {
        val value = wda.get("/session/$session/element/$element/rect") as? JsonObject
            ?: throw IllegalStateException("WebDriverAgent gave no rect for element $element")
        return Rect(value.number("x"), value.number("y"), value.number("width"), value.number("height"))
    }

    private fun drag(fromX: Int, fromY: Int, toX: Int, toY: Int, seconds: Double) {
        wda.post(
            "/session/$session/wda/dragfromtoforduration",
            buildJsonObject {
                put("fromX", fromX)
                put("fromY", fromY)
                put("toX", toX)
                put("toY", toY)
                put("duration", seconds)
            },
        )
    }

    private fun source(): String = (wda.get("/session/$session/source") as? JsonPrimitive)?.content
        ?: throw IllegalStateException("WebDriverAgent sent no page source")

    /**
     * Values are read as doubles and truncated, e.g. 12.7 gives 12. A missing or non-numeric key
     * throws with the whole answer in the message.
     */
    private fun JsonObject.number(key: String): Int =
        (this[key] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: throw IllegalStateException("WebDriverAgent answer lacks `$key`: $this")

    /**
     * Unlike number, a missing or non-numeric attribute gives 0 instead of failing, e.g. "abc"
     * gives 0 and "3.9" gives 3.
     */
    private fun Element.int(attribute: String): Int = getAttribute(attribute).toDoubleOrNull()?.toInt() ?: 0

    // --- WebDriverAgent over HTTP ---------------------------------------------------------------

    /** A WebDriverAgent error answer (`{"value": {"error", "message"}}`). */
    private class WdaException(val error: String, message: String) : RuntimeException(message)

    /** The HTTP calls to WebDriverAgent at [baseUrl]; every answer's `value` is returned. */
    private class Wda(private val baseUrl: String, private val device: String) {
        /** Checks that WebDriverAgent is up, then opens a session on the app in front; its id. */
        fun openSession(): String {
            get("/status")
            // An empty alwaysMatch and a single empty firstMatch ask for no particular
            // capabilities.
            val answer = request("POST", "/session", buildJsonObject {
                putJsonObject("capabilities") {
                    putJsonObject("alwaysMatch") { }
                    putJsonArray("firstMatch") { add(JsonObject(emptyMap())) }
                }
            })
            val value = answer["value"] as? JsonObject
            // The id is taken from the top-level sessionId, else from value.sessionId, so both
            // answer shapes work; a JSON null at the top level falls through to value.
            return ((answer["sessionId"] as? JsonPrimitive)?.takeUnless { it is JsonNull }
                ?: value?.get("sessionId") as? JsonPrimitive)?.content
                ?: throw IllegalStateException("WebDriverAgent at $baseUrl opened no session: $answer")
        }

        /** The first element matching [locator], or null when none does. */
        fun findOne(session: String, locator: Locator): String? = try {
            elementId(post("/session/$session/element", buildJsonObject {
                put("using", locator.using)
                put("value", locator.value)
            }))
        } catch (e: WdaException) {
            // Only "no such element" becomes null; any other error, including plain HTTP failures,
            // still throws.
            if (e.error == "no such element") null else throw e
        }

        fun get(path: String): JsonElement? = request("GET", path, null)["value"]

        fun post(path: String, body: JsonObject): JsonElement? = request("POST", path, body)["value"]

        fun delete(path: String): JsonElement? = request("DELETE", path, null)["value"]

        private fun request(method: String, path: String, body: JsonObject?): JsonObject {
            val connection = URI(baseUrl + path).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 5_000
                // Connecting gives up after five seconds, but a read may wait up to two minutes.
                connection.readTimeout = 120_000
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A body is written only when one is given, as UTF-8 JSON.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                // From status 400 up the error stream is read; a missing stream gives empty text,
                // which then fails JSON parsing below.
                val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not a JSON object fails with the status and at most 200 of its
                // characters.
                val answer = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    ?: throw IllegalStateException("WebDriverAgent answered $method $path with HTTP $code: ${text.take(200)}")
                val error = (answer["value"] as? JsonObject)?.get("error")?.jsonPrimitive?.content
                // An error field in value counts as a failure even with HTTP 200. That field
                // becomes WdaException.error; without one it is "HTTP <code>", e.g. "HTTP 500".
                if (code >= 400 || error != null) {
                    val message = (answer["value"] as? JsonObject)?.get("message")?.jsonPrimitive?.content.orEmpty()
                    throw WdaException(error ?: "HTTP $code", "WebDriverAgent $method $path: ${error ?: "HTTP $code"}: $message")
                }
                return answer
            } catch (e: IOException) {
                // Only network failures get the start-WebDriverAgent hint; WdaException and the
                // parse failure above pass through unchanged.
                throw IllegalStateException(
                    "WebDriverAgent doesn't answer at $baseUrl ($method $path: ${e.message ?: e.javaClass.simpleName}). " +
                        "Start it for iOS device $device, or point DS_WDA_URL at it.",
                    e,
                )
            } finally {
                connection.disconnect()
            }
        }

        companion object {
            private const val W3C_ELEMENT = "element-6066-11e4-a52e-4f735466cecf"

            /** The element id of a find answer (W3C key, else the older `ELEMENT`). */
            fun elementId(value: JsonElement?): String? {
                val element = value as? JsonObject ?: return null
                // A value that is not an object, or has neither key, gives null, which findOne
                // returns as not found.
                return ((element[W3C_ELEMENT] ?: element["ELEMENT"]) as? JsonPrimitive)?.content
            }
        }
    }

    private companion object {
        /** Element types whose `value` is their checked state (`1`/`0`). */
        val CHECKABLE = setOf("XCUIElementTypeSwitch", "XCUIElementTypeCheckBox", "XCUIElementTypeToggle")
        /**
         * Body of the POSTs that take no parameters.
         */
        val EMPTY = JsonObject(emptyMap())

        /** The navigation bar's back button, which `back` taps. */
        val BACK_BUTTON = Locator(
            "predicate string",
            "type == \"XCUIElementTypeButton\" AND name == \"BackButton\"",
            "the navigation bar's back button",
        )
    }
}
