/*
 * Spreads a list of items over the given devices, with one thread per device when there are
 * several. Each worker pulls the next unclaimed index from a shared counter, so no item is
 * processed twice and each result lands at its item's own index. The first exception stops the
 * other workers from claiming more items and is rethrown once every thread has joined.
 */
package app.zephyr

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** Runs work on each device at the same time. */
internal object ParallelRunner {

    fun <T, R> mapParallel(
        items: List<T>,
        devices: List<DeviceTarget>,
        shouldContinue: () -> Boolean,
        process: (DeviceTarget, T) -> R,
    ): List<R> {
        require(devices.isNotEmpty()) { "a check needs a device" }

        val results = arrayOfNulls<Any?>(items.size) as Array<R?>

        val next = AtomicInteger(0)

        val firstFailure = AtomicReference<Throwable?>(null)

        fun worker(device: DeviceTarget) {
            while (firstFailure.get() == null && shouldContinue()) {
                val index = next.getAndIncrement()

                if (index >= items.size) break

                results[index] = process(device, items[index])
            }
        }

        // A single device runs on the calling thread, so its exceptions propagate directly without
        // going through firstFailure.
        if (devices.size == 1) {
            worker(devices.single())
        } else {
            devices
                .map { device ->
                    thread(name = "mutate-${device.displayName}") {
                        try {
                            worker(device)
                        } catch (
                            @Suppress("TooGenericExceptionCaught") failure: Exception,
                        ) {
                            firstFailure.compareAndSet(null, failure)
                        }
                    }
                }
                .forEach(Thread::join)
        }

        firstFailure.get()?.let { throw it }

        @Suppress("UNCHECKED_CAST")
        return results.toList() as List<R>
    }
}
