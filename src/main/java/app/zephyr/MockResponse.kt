package app.zephyr

import kotlinx.serialization.Serializable

/**
 * The mock server's answer to an intercept check: whether a mock [matched] (its [mockId]), the
 * response to give ([statusCode], [headers], [body]), the [transactionId] of the served mock, or an
 * [error].
 */
@Serializable
internal data class MockResponse(
    val matched: Boolean,
    val mockId: String? = null,
    val statusCode: Int? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val transactionId: String? = null,
    val error: String? = null,
)
