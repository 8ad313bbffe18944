/*
 * Pairs a flow item and its state with a configuration that create builds from both.
 */
package app.zephyr

/** Stores one target device and its configuration. */
class DeviceTarget(
    val source: FlowItem,
    val store: ItemState,
    val config: DeviceConfig,
) {
    val displayName: String
        get() {
            // Falls back to the device id, then to the item's own id.
            source.device?.name?.let { return it }
            return source.device?.id ?: source.id
        }

    companion object {
        fun create(item: FlowItem, store: ItemState): DeviceTarget =
            DeviceTarget(item, store, DeviceConfig.create(item, store))
    }
}
