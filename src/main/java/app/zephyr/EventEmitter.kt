/*
 * Sends each run event or text line, after redaction, to every configured sink.
 */
package app.zephyr

import ge.devtool.app.storage.SecretRedaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class EventEmitter(private vararg val sinks: (String) -> Unit) {

    private val json: Json = Json {
        classDiscriminator = "type"
        encodeDefaults = true
    }

    fun emitEvent(event: Artifact) {
        // Events are redacted as a JSON tree, with a "type" discriminator and default values
        // written out, then re-encoded as a single line.
        val tree = json.encodeToJsonElement(Artifact.serializer(), event)
        val redacted = SecretRedaction.redactElement(tree)
        dispatch(json.encodeToString(JsonElement.serializer(), redacted))
    }

    fun emitText(text: String) {
        dispatch(SecretRedaction.redact(text))
    }

    /**
     * Synchronized so that lines from concurrent callers reach all sinks in the same order.
     */
    @Synchronized
    private fun dispatch(line: String) {
        sinks.forEach { sink -> sink(line) }
    }
}
