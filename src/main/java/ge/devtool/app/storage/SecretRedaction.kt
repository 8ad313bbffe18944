/*
 * Keeps a process-wide list of open scopes, each holding secret strings. redact joins the secrets
 * of every open scope at the moment it is called. The JSON helpers apply the same masking to
 * string values only. A scope stops masking once it is closed. A scope that is never closed masks
 * for the rest of the process.
 */
package ge.devtool.app.storage

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Masks secret values in text before it leaves the process. Secrets are registered in a [Scope]
 * and are masked only while that scope is open.
 */
object SecretRedaction {
    const val MASK = "***"

    /**
     * A copy-on-write list, so redact can iterate over it while other threads open or close
     * scopes.
     */
    private val scopes = CopyOnWriteArrayList<Scope>()

    /** Opens a scope; secrets added to it are masked everywhere until it is closed. */
    fun scope(): Scope = Scope().also { scopes.add(it) }

    /** Replaces every secret of the open scopes found in [text] with [MASK]. */
    fun redact(text: String): String {
        // Collected into a set, so a secret held by two scopes is replaced only once.
        val secrets = scopes.flatMapTo(mutableSetOf()) { it.secrets }
        if (secrets.isEmpty() || text.isEmpty()) return text
        // Longest first, so a secret that contains another one is masked whole.
        return secrets.sortedByDescending { it.length }
            .fold(text) { acc, secret -> acc.replace(secret, MASK) }
    }

    /** Masks secrets in every string value of [element]; keys, numbers and booleans stay. */
    fun redactElement(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { (_, value) -> redactElement(value) })
        is JsonArray -> JsonArray(element.map(::redactElement))
        is JsonPrimitive -> if (element.isString) JsonPrimitive(redact(element.content)) else element
    }

    /** Masks secrets in the string values of the JSON [text] and writes it again with [json]. */
    fun redactJson(text: String, json: Json): String =
        json.encodeToString(JsonElement.serializer(), redactElement(json.parseToJsonElement(text)))

    class Scope internal constructor() : AutoCloseable {
        // A concurrent set, so addSecrets can run while redact is reading it.
        internal val secrets: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Blank values are ignored: masking them would mangle every text. */
        fun addSecrets(values: Collection<String>) {
            values.filterTo(secrets) { it.isNotBlank() }
        }

        // Masks the secrets of every open scope, not only this one's.
        fun redact(text: String): String = SecretRedaction.redact(text)

        // From now on, this scope's secrets are no longer masked.
        override fun close() {
            scopes.remove(this)
        }
    }
}
