/*
 * Decoded from the interceptor's JSON body. @SerialName maps the wire names to private fields,
 * which are read through the accessor functions. Every field has a default, so a body that leaves
 * any out still decodes: GET, an empty URL, empty maps, and a null body and key.
 */
package app.zephyr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A request the in-app interceptor posts to `/api/intercept-check` to ask for a mock. */
@Serializable
internal class MockRequest(
    @SerialName("method") private val httpMethod: String = "GET",
    @SerialName("url") private val requestUrl: String = "",
    @SerialName("headers") private val requestHeaders: Map<String, String> = emptyMap(),
    @SerialName("body") private val requestBody: String? = null,
    @SerialName("query") private val requestQuery: Map<String, String> = emptyMap(),
    /** The sequence the request belongs to; its open selection decides the active mock groups. */
    @SerialName("selectionKey") private val sequenceKey: String? = null,
) {
    /**
     * Null when the interceptor sent no selectionKey.
     */
    fun selectionKey(): String? = sequenceKey
    fun method(): String = httpMethod
    fun url(): String = requestUrl
    fun headers(): Map<String, String> = requestHeaders
    fun body(): String? = requestBody
    fun query(): Map<String, String> = requestQuery
}
