/*
 * Data class pairing a list of watchers with a Tally, which is a fresh one by default.
 */
package app.zephyr

data class CliWatchers(val watchers: List<Watcher>, val tally: Tally = Tally())
