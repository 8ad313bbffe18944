package app.zephyr

/** Per-device checks around a break: whether the app reported applying it. */
class DeviceConfig(
    private val item: FlowItem,
    private val store: ItemState,
) {
    /** A mark taken before a break; [checkWait] looks at what the app reported since then. */
    fun waitMillis(): Long = System.currentTimeMillis()

    /**
     * Whether the app reported applying [mutationId] since [mark]: false when it did not, null
     * when that can't be told.
     */
    fun checkWait(mark: Long, mutationId: String): Boolean? =
        throw NotImplementedError("issue 9: read the app's report of applied breaks on ${item.id}")

    companion object {
        fun create(item: FlowItem, store: ItemState): DeviceConfig = DeviceConfig(item, store)
    }
}
