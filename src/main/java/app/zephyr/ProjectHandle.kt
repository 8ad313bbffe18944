package app.zephyr

/** A project's open dynamic-data source; closed when the run is over. */
interface ProjectHandle : AutoCloseable {
    /** The value drawn for [key] in this run, or null when no data source gives it. */
    fun value(key: String): String?
}
