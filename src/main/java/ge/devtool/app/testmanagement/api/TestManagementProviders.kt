/*
 * Maps a provider name from the settings to a factory. client() finds the provider and hands it
 * the base URL settings, the token and the Deadline that this client's calls share.
 */
package ge.devtool.app.testmanagement.api

import ge.devtool.app.testmanagement.model.TestManagementSettings

/**
 * The test management servers that results can go to, by the `provider` name of the settings.
 */
object TestManagementProviders {
    const val ZEPHYR_SCALE = "zephyr-scale"
    const val ZEPHYR_SCALE_CLOUD_URL = "https://api.zephyrscale.smartbear.com/v2"

    /** A known provider; [create] may throw IllegalArgumentException for settings it can't use. */
    class Provider(
        val name: String,
        val create: (settings: TestManagementSettings, token: String, deadline: Deadline) -> TestManagementClient,
    )

    /**
     * The only registered provider. A provider added here is seen by find, client and the list of
     * known names in the error message.
     */
    private val providers = listOf(
        Provider(ZEPHYR_SCALE) { settings, token, deadline -> ZephyrScaleClient(settings.baseUrl, token, deadline) },
    )

    /** The provider is matched ignoring case and surrounding blanks. */
    fun find(provider: String): Provider? =
        providers.firstOrNull { it.name.equals(provider.trim(), ignoreCase = true) }

    fun unknownProviderMessage(provider: String): String =
        "Unknown test management provider \"$provider\" in test-management.json; " +
            "known: ${providers.joinToString { it.name }}."

    /**
     * Throws IllegalArgumentException for an unknown provider name, with the same message that
     * unknownProviderMessage builds.
     */
    fun client(settings: TestManagementSettings, token: String, deadline: Deadline): TestManagementClient {
        val found = find(settings.provider)
            ?: throw IllegalArgumentException(unknownProviderMessage(settings.provider))
        return found.create(settings, token, deadline)
    }
}
