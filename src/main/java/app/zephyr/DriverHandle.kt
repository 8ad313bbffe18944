package app.zephyr

/**
 * A handle to the in-app SDK driver started by [DriverSpec.launch]: the HTTP endpoint the app's SDK
 * opened on the device, reached on the host through an `adb forward` rule.
 */
internal interface DriverHandle : AutoCloseable {
    /** The host URL of the SDK's endpoint, e.g. `http://127.0.0.1:41234`. */
    val endpoint: String

    /** The SDK version the endpoint reported. */
    val version: String?

    /** Removes the forward rule. */
    override fun close()
}
