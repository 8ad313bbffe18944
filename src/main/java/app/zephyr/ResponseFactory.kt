package app.zephyr

/** Builds the intercept API's [MockResponse]s. */
internal object ResponseFactory {
    /** One served mock: the request it answered and when. */
    class Transaction(val id: String, val request: MockRequest, val match: MockMatcher.Match, val atMs: Long)

    fun unmatched(hasMatches: Boolean, rules: MockMatcher.Rules): MockResponse =
        throw NotImplementedError("issue 7: unmatched intercept response")

    fun failed(match: MockMatcher.Match, rules: MockMatcher.Rules): MockResponse =
        throw NotImplementedError("issue 7: failed intercept response")

    fun transaction(request: MockRequest, match: MockMatcher.Match, nowMs: Long, newId: () -> String): Transaction =
        Transaction(newId(), request, match, nowMs)

    fun withTransaction(match: MockMatcher.Match, tx: Transaction, rules: MockMatcher.Rules): MockResponse =
        throw NotImplementedError("issue 7: matched intercept response")
}
