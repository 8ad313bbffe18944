package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * One network mock rule: which requests it answers ([kind], [method], [urlPattern]) and the
 * response it gives. Decoded from mocks/network_mocks.json, so every field has a default.
 * With a [sequence], the n-th matching request gets its n-th entry (a field an entry leaves out is
 * the mock's own), and requests past its end are not answered.
 */
@Serializable
data class NetworkMock(
    val id: String = "",
    /** `http`, or `stream` (answered to the in-app interceptor only). */
    val kind: String = "http",
    /** `*` matches any method. */
    val method: String = "*",
    /** Blank matches any URL; with `*` a glob over the whole URL, else a substring of it (both ignore case). */
    val urlPattern: String = "",
    val responseCode: Int = 200,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String = "",
    val sequence: List<Step> = emptyList(),
) {
    /** One response of a [sequence]; null fields are the mock's own. */
    @Serializable
    data class Step(
        val responseCode: Int? = null,
        val responseHeaders: Map<String, String>? = null,
        val responseBody: String? = null,
    )
}
