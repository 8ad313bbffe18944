/*
 * Holds the single Json configuration the intercept API encodes and decodes with; json() always
 * returns that same instance.
 */
package app.zephyr

import kotlinx.serialization.json.Json

/** The JSON format of the mock server's intercept API. */
internal object JsonFormat {
    /**
     * Unknown fields in incoming bodies are skipped rather than failing decoding.
     */
    private val format = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        // Absent values are left out of the answers rather than written as null.
        explicitNulls = false
    }

    fun json(): Json = format
}
