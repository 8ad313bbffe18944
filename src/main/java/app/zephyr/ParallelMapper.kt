/*
 * Maps a list concurrently, with one pool thread per element, and returns the results in input
 * order.
 */
package app.zephyr

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

object ParallelMapper {
    fun <T, R> mapParallel(list: List<T>, function: (T) -> R): List<R> {
        // An empty or single-element list runs on the caller's thread, with no pool.
        if (list.size <= 1) {
            return list.map(function)
        }
        val executor = Executors.newFixedThreadPool(list.size)
        try {
            val futures = list.map { item ->
                executor.submit(Callable { function(item) })
            }
            val results =
                futures.map { future ->
                    runCatching { future.get() }
                        .recoverCatching { throwable ->
                            // Unwrap the worker's own failure from the ExecutionException
                            throw if (throwable is ExecutionException) (throwable.cause ?: throwable) else throwable
                        }
                }
            // Every future has already been awaited, so the first failure in list order is the one
            // rethrown.
            return results.map { it.getOrThrow() }
        } finally {
            // No new tasks are accepted, and tasks still running are not waited for.
            executor.shutdown()
        }
    }
}
