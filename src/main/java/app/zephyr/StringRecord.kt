/*
 * Maps a text shown on screen back to the string key it came from, using a JSON record of key to
 * text. Parsing keeps the first key of each non-blank text. Texts with format placeholders also
 * become patterns, so a shown value that fills a placeholder still finds its key. A lookup tries
 * the exact text first, then the patterns in record order.
 */
package app.zephyr

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The app's string record, files/ds-mutations/strings.json, written by the UI Mutations library
 * when the app is launched with `ds.recordStrings=1`: a JSON object of string key → text, where a
 * text may hold format placeholders (`%s`, `%d`, `%1$s`, …) that match any shown value.
 */
class StringRecord(private val keysByText: Map<String, String>) : MutationPlan {
    /** Texts with placeholders, as patterns over the shown text, in record order. */
    private val templates: List<Pair<Regex, String>> = keysByText.mapNotNull { (text, key) ->
        // A text that is nothing but placeholders would match every text, so it keys none.
        if (!placeholder.containsMatchIn(text) || placeholder.replace(text, "").isBlank()) return@mapNotNull null
        // Splits the text around each placeholder, escapes the literal pieces and joins them with
        // a lazy wildcard; e.g. "Hello %s!" splits into "Hello " and "!", so the pattern matches
        // "Hello 42!".
        val pattern = placeholder.split(text).joinToString("(.*?)") { Regex.escape(it) }
        Regex(pattern) to key
    }

    /**
     * An exact text always beats a template; among templates the first whole-text match wins.
     */
    override fun keyFor(text: String): String? =
        keysByText[text] ?: templates.firstOrNull { (pattern, _) -> pattern.matches(text) }?.second

    companion object {
        private val placeholder = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[sdfx]""")

        /** The record in [raw], or null when it isn't a valid record. */
        fun parse(raw: String): StringRecord? {
            val element = try {
                Json.parseToJsonElement(raw.trim())
            } catch (e: SerializationException) {
                return null
            }
            val strings = element as? JsonObject ?: return null
            val keysByText = LinkedHashMap<String, String>()
            for ((key, value) in strings) {
                // Values that are not strings (numbers, arrays, objects) are skipped without
                // rejecting the record.
                val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
                // The first key of a text wins, so a text shown under two keys breaks the first.
                if (text.isNotBlank()) keysByText.putIfAbsent(text, key)
            }
            return StringRecord(keysByText)
        }
    }
}
