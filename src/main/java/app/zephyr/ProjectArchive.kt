package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import kotlinx.serialization.json.JsonObject

/** A project folder as read by [ArchiveReader]. [warnings] are printed and never stop a run. */
data class ProjectArchive(
    val contents: ArchiveContents,
    val warnings: List<String> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    /** The dynamic-data source definitions, as stored. */
    val dataSources: List<JsonObject> = emptyList(),
    val variables: Map<String, String> = emptyMap(),
    /** Network mock rules and mock groups from mocks/. */
    val networkMocks: List<NetworkMock> = emptyList(),
    val mockGroups: List<MockGroup> = emptyList(),
)
