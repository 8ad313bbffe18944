package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * A named set of network mock rules ([mockIds] are [NetworkMock.id]s), answering only while a
 * scenario or chain that selects it runs. Decoded from mocks/mock_groups.json.
 */
@Serializable
data class MockGroup(
    val id: String = "",
    val mockIds: List<String> = emptyList(),
)
