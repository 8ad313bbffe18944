/*
 * Builds the mock responses the intercept API returns: unmatched when no mock applies, failed when
 * a matched mock can't answer, and a matched answer tied to a transaction. A matched answer takes
 * two calls: transaction first, to get an id, then withTransaction to attach it to the response.
 */
package app.zephyr

/** Builds the intercept API's [MockResponse]s. */
internal object ResponseFactory {
    /** One served mock. */
    class Transaction(val id: String)

    /** No mock answers: the app sends the request on. Groups that name no known mock are pointed out. */
    fun unmatched(hasMatches: Boolean, rules: MockMatcher.Rules): MockResponse = MockResponse(
        matched = false,
        error = if (hasMatches || rules.groups.isEmpty()) null
                else "none of the mock groups names a mock of network_mocks.json",
    )

    /** A mock matched but can't answer (its sequence is used up): treated as unmatched, with the reason. */
    fun failed(match: MockMatcher.Match, rules: MockMatcher.Rules): MockResponse =
        MockResponse(matched = false, mockId = match.mock.id, error = match.failure())

    /**
     * The transaction's id comes from newId, which is called exactly once per call.
     */
    fun transaction(request: MockRequest, match: MockMatcher.Match, nowMs: Long, newId: () -> String): Transaction =
        Transaction(newId())

    /**
     * Copies status, headers and body from the match and tags the response with the transaction's
     * id.
     */
    fun withTransaction(match: MockMatcher.Match, tx: Transaction, rules: MockMatcher.Rules): MockResponse =
        MockResponse(
            matched = true,
            mockId = match.mock.id,
            statusCode = match.responseCode,
            headers = match.responseHeaders,
            body = match.responseBody,
            transactionId = tx.id,
        )
}
