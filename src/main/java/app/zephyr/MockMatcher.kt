/*
 * Picks the network mock that answers an intercepted request and builds the response it gives.
 * findMock puts the query onto the URL, asks candidates for the mocks that may answer in priority
 * order, and returns the first one matches accepts. toMatch then turns that mock and its
 * invocation count into a Match, walking the mock's response sequence. rules and groupMatches give
 * other callers the groups, either wrapped or filtered to those with known mocks.
 */
package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * Decides which network mock answers a request, shared by the mock server and the intercept API.
 *
 * The mocks that may answer are those of the active groups (in the groups' order), then the rules
 * picked one by one, then the mocks in no group (in file order); the first whose method and URL
 * pattern fit the request answers it.
 */
internal object MockMatcher {
    /** The mock-matching rules built from the mocks and groups, passed on to [ResponseFactory]. */
    class Rules(val groups: List<MockGroup>)

    /**
     * The response [mock] gives ([responseCode], [responseHeaders], [responseBody]); [failure] is
     * set when it can't serve it.
     */
    class Match(
        val mock: NetworkMock,
        val responseCode: Int,
        val responseHeaders: Map<String, String>,
        val responseBody: String,
        private val error: String?,
    ) {
        fun failure(): String? = error
    }

    /** The mocks that may answer while [activeGroups] are selected, plus the [scoped] rules and the mocks in no group. */
    fun candidates(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        activeGroups: Set<String>,
        scoped: Set<String>,
    ): List<NetworkMock> {
        // associateBy keeps the last mock for a repeated id, so with duplicate ids the later mock
        // in the list is the one returned.
        val byId = mocks.associateBy { it.id }
        // Holds ids named by any group, active or not. A grouped mock therefore becomes a
        // candidate only through an active group or the scoped set.
        val grouped = groups.flatMapTo(HashSet()) { it.mockIds }
        // Insertion order sets the priority, and repeats are dropped. A mock that sits in two
        // active groups, or is also scoped, keeps its earliest place.
        val ids = LinkedHashSet<String>()
        // Active groups go in the order of the groups list, not the order of activeGroups.
        // Example: A=[m1,m2] active, B=[m3] inactive, scoped {m3}, ungrouped m4 gives m1, m2, m3,
        // m4.
        groups.filter { it.id in activeGroups }.forEach { ids += it.mockIds }
        ids += scoped
        mocks.filter { it.id !in grouped }.forEach { ids += it.id }
        // Ids with no mock behind them, such as a group entry or scoped id that names no mock, are
        // dropped here.
        return ids.mapNotNull { byId[it] }
    }

    /**
     * Only the groups go into Rules; the mocks argument has no effect on the result.
     */
    fun rules(mocks: List<NetworkMock>, groups: List<MockGroup>): Rules = Rules(groups)

    /** The groups that have mocks to match. */
    fun groupMatches(mocks: List<NetworkMock>, groups: List<MockGroup>): List<MockGroup> {
        val ids = mocks.mapTo(HashSet()) { it.id }
        return groups.filter { group -> group.mockIds.any { it in ids } }
    }

    /** Whether [mock] answers a [method] request for [url]. */
    fun matches(mock: NetworkMock, method: String, url: String): Boolean {
        // "*" accepts every method; otherwise the comparison ignores case, so a mock for "get"
        // answers "GET".
        val methodOk = mock.method == "*" || mock.method.equals(method, ignoreCase = true)
        val urlOk = mock.urlPattern.isBlank() || url.contains(mock.urlPattern, ignoreCase = true)
        return methodOk && urlOk
    }

    fun findMock(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        selectedGroups: Set<String>,
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        query: Map<String, String>,
        scoped: Set<String>,
    ): NetworkMock? {
        // The interceptor may send the query apart from the URL; it is matched as part of it.
        val fullUrl = if (query.isEmpty() || '?' in url) url
                      else url + "?" + query.entries.joinToString("&") { (k, v) -> "$k=$v" }
        // The query is joined unencoded. For example, url "/a" with query {b=1} becomes "/a?b=1",
        // and a url that already has '?' ignores the query. The first candidate that fits wins, so
        // active groups shadow scoped and ungrouped mocks.
        return candidates(mocks, groups, selectedGroups, scoped).firstOrNull { matches(it, method, fullUrl) }
    }

    /** The response [mock] gives the [invocation]-th time it matches (counted from 1). */
    fun toMatch(mock: NetworkMock, invocation: Int): Match {
        // Without a sequence, the mock's own response is given on every invocation, whatever the
        // count.
        if (mock.sequence.isEmpty()) {
            return Match(mock, mock.responseCode, mock.responseHeaders, mock.responseBody, null)
        }
        // Invocation 1 reads sequence[0]. A count past the end (for example, request 3 of a 2-step
        // sequence), or one below 1, falls back to the mock's own response and sets failure() to
        // the message.
        val step = mock.sequence.getOrNull(invocation - 1)
            ?: return Match(
                mock, mock.responseCode, mock.responseHeaders, mock.responseBody,
                "mock \"${mock.id}\" has ${mock.sequence.size} responses in its sequence; this is request ${invocation}",
            )
        // Each step field that is null falls back to the mock's own code, headers or body.
        return Match(
            mock,
            step.responseCode ?: mock.responseCode,
            step.responseHeaders ?: mock.responseHeaders,
            step.responseBody ?: mock.responseBody,
            null,
        )
    }
}
