/*
 * Narrows ResultStore's port-mapping members to one adb-reverse forwarder per device serial;
 * mapPort reports its outcome as Result<Unit>.
 */
package app.zephyr

/**
 * Forwards a device port to a host port (`adb reverse`). [mapPort] maps device `appPort` to host
 * `serverPort`, [mappedPort] is the host port `appPort` is currently mapped to (null when none), and
 * [removeMapping] removes the mapping.
 */
interface MockPortForwarder : ResultStore {
    override fun mapPort(serial: String, appPort: Int, serverPort: Int): Result<Unit>

    override fun mappedPort(serial: String, appPort: Int): Int?

    override fun removeMapping(serial: String, appPort: Int)
}
