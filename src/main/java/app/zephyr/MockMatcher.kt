package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/** Decides which network mock answers a request, shared by the mock server and the intercept API. */
internal object MockMatcher {
    /** The mock-matching rules built from the mocks and groups, passed on to [ResponseFactory]. */
    class Rules(val mocks: List<NetworkMock>, val groups: List<MockGroup>)

    /** The [invocation]-th use of [mock]; [failure] is set when it can't serve it. */
    class Match(val mock: NetworkMock, val invocation: Int, private val error: String?) {
        fun failure(): String? = error
    }

    /** The mocks that may answer while [activeGroups] are selected, within the [scoped] rules. */
    fun candidates(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        activeGroups: Set<String>,
        scoped: Set<String>,
    ): List<NetworkMock> = throw NotImplementedError("issue 7: network mock candidates")

    fun rules(mocks: List<NetworkMock>, groups: List<MockGroup>): Rules =
        throw NotImplementedError("issue 7: network mock rules")

    /** The groups that have mocks to match. */
    fun groupMatches(mocks: List<NetworkMock>, groups: List<MockGroup>): List<MockGroup> =
        throw NotImplementedError("issue 7: network mock groups")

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
    ): NetworkMock? = throw NotImplementedError("issue 7: network mock matching")

    fun toMatch(mock: NetworkMock, invocation: Int): Match =
        throw NotImplementedError("issue 7: network mock sequences")
}
