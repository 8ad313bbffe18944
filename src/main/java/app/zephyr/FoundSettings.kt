package app.zephyr

import ge.devtool.app.testmanagement.model.TestManagementSettings

/**
 * Settings paired with where they came from. sourcePath may be null.
 */
data class FoundSettings(val settings: TestManagementSettings, val sourcePath: String?)
