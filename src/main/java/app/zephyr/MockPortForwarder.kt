package app.zephyr

/**
 * Forwards a device port to a host port (`adb reverse`). [load] maps device `appPort` to host
 * `serverPort`, [count] is the host port `appPort` is currently mapped to (null when none), and
 * [removeMapping] ([ResultStore.record]) removes the mapping.
 */
interface MockPortForwarder : ResultStore {
    override fun load(serial: String, appPort: Int, serverPort: Int): Result<Unit>

    override fun count(serial: String, appPort: Int): Int?

    fun removeMapping(serial: String, appPort: Int)

    override fun record(serial: String, appPort: Int) = removeMapping(serial, appPort)
}
