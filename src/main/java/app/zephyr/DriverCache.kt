package app.zephyr

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches drivers by the options they were created with and keeps string
 * values per platform and serial.
 */
class DriverCache {
    /**
     * All fields take part in equality, so any differing option yields a separate driver;
     * platformSerialPair groups them by device.
     */
    data class Key(
        val platform: DeviceKind,
        val serial: String?,
        val appId: String?,
        val isPhysicalIos: Boolean,
        val driverMode: String,
        val screenshotDirectory: String?,
        val waitTimeoutMs: Long?,
    ) {
        val platformSerialPair: Pair<DeviceKind, String?> get() = platform to serial
    }

    data class Obtained(val driver: ItemState, val reused: Boolean)

    private val drivers = ConcurrentHashMap<Key, ItemState>()
    private val driversByPair = ConcurrentHashMap<Pair<DeviceKind, String?>, ItemState>()
    private val valuesByPair = ConcurrentHashMap<Pair<DeviceKind, String?>, MutableMap<String, String>>()

    class CacheSnapshot(val byPair: Map<Pair<DeviceKind, String?>, Map<String, String>>)

    /** Reuses the cached driver for [key] or creates one; a driver stored first by another thread wins. */
    fun obtain(key: Key, factory: () -> ItemState): Obtained {
        val existing = drivers[key]
        /**
         * Two threads may both run the factory for one key; only the first stored driver is kept
         * and returned to both.
         */
        val result = existing?.let { Obtained(it, reused = true) } ?: run {
            val created = factory()
            val raced = drivers.putIfAbsent(key, created)
            if (raced != null) Obtained(raced, reused = true) else Obtained(created, reused = false)
        }
        /**
         * Also runs on reuse, so the per-device entry always points at the latest driver obtained.
         */
        remember(key, result.driver)
        return result
    }

    private fun remember(key: Key, driver: ItemState) {
        val previous = driversByPair.put(key.platformSerialPair, driver)
        // A different driver for the same platform and serial takes over the previous one's state.
        if (previous != null && previous !== driver) driver.applyConfig(previous.currentConfig())
    }

    /**
     * Shared by every Key with this platform and serial; iteration must hold the map's lock, as
     * snapshot does.
     */
    fun valuesFor(platform: DeviceKind, serial: String?): MutableMap<String, String> =
        valuesByPair.getOrPut(platform to serial) { Collections.synchronizedMap(LinkedHashMap()) }

    fun snapshot(): CacheSnapshot = CacheSnapshot(
        valuesByPair.mapValues { (_, values) -> synchronized(values) { values.toMap() } },
    )

    /** Restores stored values only; cached drivers are kept. */
    fun restore(snapshot: CacheSnapshot) {
        // Only devices already present are touched: those missing from the snapshot are emptied,
        // and snapshot entries for unknown devices are not recreated.
        valuesByPair.forEach { (pair, values) ->
            synchronized(values) {
                // Cleared in place so maps already returned by valuesFor stay live.
                values.clear()
                snapshot.byPair[pair]?.let(values::putAll)
            }
        }
    }
}
