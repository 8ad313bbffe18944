package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * All fields but runs and isMulti default to empty or null, so inputs lacking mocks, paths,
 * presets or dynamic data can omit them.
 */
data class ResolvedInput(
    val runs: List<FlowNode>,
    val isMulti: Boolean,
    /** Network mocks the model carries. */
    val networkMocks: List<NetworkMock> = emptyList(),
    /** Mock groups the model carries. */
    val mockGroups: List<MockGroup> = emptyList(),
    val scopedMocks: Set<String> = emptySet(),
    /** Source file path per flow key. */
    val sourcePaths: Map<String, String> = emptyMap(),
    /** Devices resolved from a `--preset`. */
    val preset: PresetTarget? = null,
    /** Resolved dynamic-data source, null when the input does not use dynamic data. */
    val dynamic: ProjectHandle? = null,
)
