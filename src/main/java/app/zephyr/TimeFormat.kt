package app.zephyr

import java.util.Locale

/** Formats a duration in nanoseconds as seconds with one decimal. */
internal fun formatSeconds(nanos: Long): String = "%.1fs".format(Locale.ROOT, nanos / 1_000_000_000.0)
