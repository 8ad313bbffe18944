/*
 * Renders milliseconds as one-decimal seconds with a dot, e.g. 1234 gives 1.2s, and joins wait
 * names with commas.
 */
package app.zephyr

import java.util.Locale

/** Formats the wasted-wait suffix of a step line, e.g. "1.2s waitVisible, waitGone". */
object DurationFormatter {
    fun formatDuration(ms: Long): String = String.format(Locale.ROOT, "%.1fs", ms / 1000.0)

    fun formatNames(names: List<String>): String = names.joinToString(", ")
}
