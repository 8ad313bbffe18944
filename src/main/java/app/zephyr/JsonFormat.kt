package app.zephyr

import kotlinx.serialization.json.Json

/** The JSON format of the mock server's intercept API. */
internal object JsonFormat {
    private val format = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun json(): Json = format
}
