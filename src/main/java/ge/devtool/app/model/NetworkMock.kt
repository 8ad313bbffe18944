package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * One network mock rule: which requests it answers ([kind], [method], [urlPattern]) and the
 * response it gives. Decoded from mocks/network_mocks.json, so every field has a default.
 */
@Serializable
data class NetworkMock(
    val id: String = "",
    val kind: String = "http",
    /** `*` matches any method. */
    val method: String = "*",
    /** Blank matches any URL. */
    val urlPattern: String = "",
    val responseCode: Int = 200,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String = "",
)
