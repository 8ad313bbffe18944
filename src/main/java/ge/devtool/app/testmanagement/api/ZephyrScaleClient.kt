/*
 * Talks to the test-management REST API over java.net.http: it lists projects, execution statuses
 * and cycles, and creates cycles and executions, mapping the JSON answers onto the Tms* model
 * types. Every call goes through send. Send checks the shared Deadline and bounds the request
 * timeout by the time left. It also adds the bearer header, and turns transport errors, refused
 * tokens, other non-2xx answers and non-JSON bodies into TmsFailure subtypes. List endpoints go
 * through pagedValues, which keeps asking for pages until the server says it is done. Missing or
 * null JSON fields read as null through the small accessor extensions, and each caller then
 * supplies its own default.
 */
package ge.devtool.app.testmanagement.api

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Zephyr Scale Cloud REST API v2 client. [baseUrl] ends in "/v2"; the token is sent as a bearer token.
 * List calls are paged with startAt/maxResults and read to the end.
 */
class ZephyrScaleClient(
    baseUrl: String,
    private val token: String,
    private val deadline: Deadline,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) : TestManagementClient {

    private val base: String = baseUrl.trimEnd('/')

    init {
        // Checked on the trimmed value, so a bad address fails when the client is built instead of
        // on the first call.
        require(base.startsWith("https://") || base.startsWith("http://")) {
            "baseUrl \"$baseUrl\" is not an http(s) address."
        }
        // A blank token is rejected here instead of being sent as an empty bearer header.
        require(token.isNotBlank()) { "The API token is empty." }
    }

    /**
     * A project falls back to id 0 and an empty key when the server leaves those fields out or
     * sends them as null.
     */
    override fun listProjects(): List<TmsProject> =
        pagedValues("/projects", emptyMap()).map { value ->
            TmsProject(id = value.long("id") ?: 0L, key = value.string("key").orEmpty())
        }

    /**
     * Only execution statuses are asked for; archived counts as false when the field is absent.
     */
    override fun listStatuses(projectKey: String): List<TmsStatus> =
        pagedValues("/statuses", mapOf("projectKey" to projectKey, "statusType" to "TEST_EXECUTION")).map { value ->
            TmsStatus(name = value.string("name").orEmpty(), archived = value.boolean("archived") ?: false)
        }

    /**
     * A cycle whose plannedStartDate is missing or unreadable by parseTime gets a null start, and
     * ResultPusher never reuses such a cycle.
     */
    override fun listCycles(projectKey: String, folderId: Int): List<TmsCycle> =
        pagedValues("/testcycles", mapOf("projectKey" to projectKey)).map { value ->
            TmsCycle(
                key = value.string("key").orEmpty(),
                name = value.string("name").orEmpty(),
                description = value.string("description"),
                plannedStartMs = value.string("plannedStartDate")?.let(::parseTime),
            )
        }

    /**
     * Optional fields are left out of the body when null instead of being sent as JSON null; the
     * returned cycle echoes the request and takes only its key from the answer.
     */
    override fun createCycle(request: CycleRequest): TmsCycle {
        val body = buildJsonObject {
            put("projectKey", request.projectKey)
            put("name", request.name)
            request.description?.let { put("description", it) }
            request.plannedStartMs?.let { put("plannedStartDate", formatTime(it)) }
        }
        val created = send("POST", "/testcycles", emptyMap(), body).asObject()
        // A numeric id stands in for the key when the answer has no key string; with neither, the
        // call fails as a Request failure.
        val key = created.string("key") ?: created.long("id")?.toString()
            ?: throw TmsFailure.Request("Zephyr created the cycle \"${request.name}\" but returned no key")
        return TmsCycle(key, request.name, request.description, request.plannedStartMs)
    }

    override fun createExecution(request: DryRunRequest): DryRunResult {
        val body = buildJsonObject {
            put("projectKey", request.projectKey)
            put("testCaseKey", request.testCaseKey)
            put("testCycleKey", request.testCycleKey)
            put("statusName", request.statusName)
            request.actualEndMs?.let { put("actualEndDate", formatTime(it)) }
            request.executionTimeMs?.let { put("executionTime", it) }
            request.comment?.let { put("comment", it) }
        }
        // An empty answer body becomes JsonNull in send, and asObject then fails the call.
        val created = send("POST", "/testexecutions", emptyMap(), body).asObject()
        created.string("key")?.let { return DryRunResult(it) }
        // The answer to a new execution may hold only its id; the key then comes from the execution itself.
        val id = created.long("id")?.toString()
            ?: throw TmsFailure.Request("Zephyr took the execution of ${request.testCaseKey} but returned no id")
        // One follow-up GET is made only when the create answer lacks a key; a non-object answer
        // or one without a key leaves the id as the execution key.
        val key = (get("/testexecutions/$id", emptyMap()) as? JsonObject)?.string("key")
        return DryRunResult(key ?: id)
    }

    /** Reads every page of a list endpoint and returns its values. */
    private fun pagedValues(path: String, query: Map<String, String>): List<JsonObject> {
        val values = mutableListOf<JsonObject>()
        var startAt = 0
        while (true) {
            val page = get(path, query + mapOf("startAt" to startAt.toString(), "maxResults" to PAGE_SIZE.toString()))
                .asObject()
            // A missing values array counts as empty; an entry that is not an object fails the
            // whole list.
            val items = page.array("values").map { it.asObject() }
            values += items
            // The total is optional; without it only isLast or an empty page ends the loop.
            val total = page.int("total")
            // startAt moves by the number of values actually returned, not by PAGE_SIZE, so a page
            // shorter than PAGE_SIZE doesn't skip values.
            startAt += items.size
            val last = page.boolean("isLast") ?: true
            // Example with total 250: startAt goes 0, 100, 200, 250; the third page holds 50
            // values and 250 >= 250 ends the loop. A missing isLast counts as the last page, and
            // an empty page also stops, so the loop can't spin without progress.
            if (last || items.isEmpty() || (total != null && startAt >= total)) return values
        }
    }

    private fun get(path: String, query: Map<String, String>): JsonElement = send("GET", path, query, null)

    private fun send(method: String, path: String, query: Map<String, String>, body: JsonObject?): JsonElement {
        // The shared budget is checked before every request, so one Deadline bounds the whole
        // series of calls, not each call alone.
        deadline.check()
        // The timeout is the time left, clamped to 1 ms..30 s: 12,000 ms left gives 12 s, 90,000
        // ms gives 30 s, and 0 or less gives 1 ms.
        val timeout = Duration.ofMillis(deadline.remainingMs().coerceIn(1L, CALL_TIMEOUT_MS))
        // Only values are form-encoded with URLEncoder (a space becomes "+"); parameter names go
        // in as they are.
        val queryText = query.entries.joinToString("&") { (name, value) -> "$name=${encode(value)}" }
        // The "?" is added only when there are parameters.
        val uri = URI.create(base + path + if (queryText.isEmpty()) "" else "?$queryText")
        val request = HttpRequest.newBuilder(uri)
            .timeout(timeout)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .apply {
                // Bodiless requests carry no Content-Type; a JSON body is sent as the object's
                // text.
                if (body == null) {
                    method(method, HttpRequest.BodyPublishers.noBody())
                } else {
                    header("Content-Type", "application/json")
                    method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
                }
            }
            .build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: HttpTimeoutException) {
            throw TmsFailure.TimedOut("$method $path got no answer in time")
        } catch (e: IOException) {
            // Only the exception's class name goes into the message.
            throw TmsFailure.Request("$method $path failed: ${e.javaClass.simpleName}", e)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so code further up still sees the thread as
            // interrupted.
            Thread.currentThread().interrupt()
            throw TmsFailure.Request("$method $path was interrupted", e)
        }
        val status = response.statusCode()
        when {
            // 401 and 403 get their own type because ResultPusher ends the whole push on them
            // instead of failing one case.
            status == 401 || status == 403 ->
                throw TmsFailure.Unauthorized("Zephyr refused the token (HTTP $status${errorMessage(response.body())})")
            // Any other status outside 200..299 is a Request failure carrying the server's message
            // when it has one.
            status !in 200..299 ->
                throw TmsFailure.Request("$method $path: HTTP $status${errorMessage(response.body())}")
        }
        val text = response.body().orEmpty()
        // An empty 2xx answer becomes JsonNull instead of a parse error; callers that need an
        // object then fail in asObject.
        if (text.isBlank()) return JsonNull
        return try {
            Json.parseToJsonElement(text)
        } catch (e: SerializationException) {
            throw TmsFailure.Request("$method $path: the answer is not JSON", e)
        }
    }

    /** The server's own message from an error body, when it has one. */
    private fun errorMessage(body: String?): String {
        // Returns "" for an empty body, for a body that isn't JSON, and for one with no message,
        // so the caller's text then just ends after the status.
        if (body.isNullOrBlank()) return ""
        val message = try {
            (Json.parseToJsonElement(body) as? JsonObject)?.string("message")
        } catch (_: SerializationException) {
            null
        }
        // Only the first line, cut to 200 characters, is kept, with a ": " prefix ready to append
        // after the status.
        return message?.let { ": ${it.lineSequence().first().take(200)}" }.orEmpty()
    }

    /**
     * Turns a non-object answer, including JsonNull from an empty body, into a Request failure.
     */
    private fun JsonElement.asObject(): JsonObject =
        this as? JsonObject ?: throw TmsFailure.Request("Zephyr answered with something other than a JSON object")

    private fun JsonObject.array(name: String): List<JsonElement> = (this[name] as? JsonArray).orEmpty()

    /**
     * A JSON null counts as a missing field; an array or object under the name also gives null.
     */
    private fun JsonObject.primitive(name: String): JsonPrimitive? = (this[name] as? JsonPrimitive)?.takeUnless { it is JsonNull }

    private fun JsonObject.string(name: String): String? = primitive(name)?.contentOrNull

    /**
     * A field whose text isn't a whole number within range gives null, and the caller's default
     * applies.
     */
    private fun JsonObject.long(name: String): Long? = primitive(name)?.longOrNull

    private fun JsonObject.int(name: String): Int? = primitive(name)?.intOrNull

    private fun JsonObject.boolean(name: String): Boolean? = primitive(name)?.booleanOrNull

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

    /**
     * The fraction of a second is dropped before formatting, so a time of 10:00:00.750 UTC is sent
     * as 10:00:00 with a Z and no fraction.
     */
    private fun formatTime(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

    /** Dates come as ISO instants ("2024-05-01T10:00:00Z") or plain dates. */
    private fun parseTime(text: String): Long? =
        try {
            // A full ISO instant is tried first.
            Instant.parse(text).toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                // Otherwise the first ten characters are read as a plain date at midnight UTC;
                // text that is neither gives null.
                LocalDate.parse(text.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }

    private companion object {
        /**
         * Sent as maxResults on every list request.
         */
        const val PAGE_SIZE = 100
        /**
         * Upper bound for one request; the remaining budget can lower it further in send.
         */
        const val CALL_TIMEOUT_MS = 30_000L
    }
}
