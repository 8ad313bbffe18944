/*
 * Defines a one-method factory that turns settings and a token into a TestManagementClient, with a
 * default instance that callers can replace.
 */
package app.zephyr

import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.Timing
import ge.devtool.app.testmanagement.model.TestManagementSettings

/**
 * Builds the [TestManagementClient] that [ZephyrSync] talks to.
 */
fun interface ClientFactory {
    fun create(settings: TestManagementSettings, token: String): TestManagementClient

    companion object {
        /**
         * The default builds the provider's client with a deadline started from the system clock,
         * passing 60_000L to Deadline.start unchanged.
         */
        val defaultFactory: ClientFactory = ClientFactory { settings, token ->
            TestManagementProviders.client(
                settings = settings,
                token = token,
                deadline = Deadline.start(Timing.System, 60_000L),
            )
        }
    }
}
