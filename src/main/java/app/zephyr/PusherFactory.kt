/*
 * Lets callers supply how a ResultPusher is built from settings, token, ledger and cycle cache.
 * The default passes all four straight to ResultPusher.forSettings.
 */
package app.zephyr

import ge.devtool.app.testmanagement.model.TestManagementSettings
import ge.devtool.app.testmanagement.push.CycleCache
import ge.devtool.app.testmanagement.push.PushLedger
import ge.devtool.app.testmanagement.push.ResultPusher

fun interface PusherFactory {
    fun create(
        settings: TestManagementSettings,
        token: String,
        ledger: PushLedger,
        cache: CycleCache,
    ): ResultPusher

    companion object {
        val default = PusherFactory { settings, token, ledger, cache ->
            ResultPusher.forSettings(settings, token, ledger, cache)
        }
    }
}
