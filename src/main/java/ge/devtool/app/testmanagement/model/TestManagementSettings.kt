package ge.devtool.app.testmanagement.model

import ge.devtool.app.testmanagement.api.TestManagementProviders
import kotlinx.serialization.Serializable

/**
 * The content of test-management.json. Every key may be left out.
 */
@Serializable
data class TestManagementSettings(
    val provider: String = TestManagementProviders.ZEPHYR_SCALE,
    val baseUrl: String = TestManagementProviders.ZEPHYR_SCALE_CLOUD_URL,
    val cycles: CycleSettings = CycleSettings(),
)
