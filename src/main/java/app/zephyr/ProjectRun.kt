package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * Everything one project resolves to: the expanded run units, the device target they run
 * against (when a preset was asked for), the dynamic-data source, the mocks recorded in
 * the project and the scoped mock rules.
 */
data class ProjectRun(
    val runs: List<FlowNode>,
    val preset: PresetTarget?,
    val dynamic: ProjectHandle?,
    val networkMocks: List<NetworkMock>,
    val mockGroups: List<MockGroup>,
    val scopedMocks: Set<String>,
)
