package app.zephyr

/**
 * Pretty-prints the per-watcher status block of a run report.
 *
 * One line per watcher, plus an optional failure sub-line, e.g.:
 * <pre>
 *   ⤷ watcher rate-limit · ran (3/8)
 *   ⤷ watcher redirect-wall · "…" · ran · 1.2s (1/8)
 *   ⚠ watcher older-mock-gone · ran 4 times, no longer watched in this run
 *   ⤷ watcher flaky-poll · ran (2/8)
 *      failed, continuing: …: …
 * </pre>
 * The count is "N/<total>"; when the total is 0 it shows just "N".
 */
object WatcherStatusFormatter {

    /**
     * One watcher-status line (plus an optional failure sub-line). A watcher that is
     * gone gets a warning line saying it is no longer watched in this run.
     */
    fun describeWatcher(watcher: WatcherRunResult): String {
        val label = watcher.label.let { if (it != null) " · \"$it\"" else "" }
        return when {
            watcher.capped ->
                "⚠ watcher ${watcher.watcherName}$label · ran ${watcher.hit} times, no longer watched in this run"
            else -> {
                // The duration segment appears only when durationMs is set.
                val ran = watcher.durationMs?.let { " · ${formatDuration(it)}" }.orEmpty()
                // A total of 0 drops the denominator, so 3 runs show as "3", not "3/0".
                val count = if (watcher.total == 0) "${watcher.hit}" else "${watcher.hit}/${watcher.total}"
                val sub = watcher.failure?.let { "\n   failed, continuing: ${it.type}: ${it.message}" }.orEmpty()
                "⤷ watcher ${watcher.watcherName}$label · ran$ran ($count)$sub"
            }
        }
    }

    /**
     * Under one second shows whole milliseconds, otherwise seconds to one decimal: 999 gives
     * "999ms", 1234 gives "1.2s". The decimal separator follows the default locale.
     */
    private fun formatDuration(ms: Long): String = if (ms < 1000) "${ms}ms" else "%.1fs".format(ms / 1000.0)
}
