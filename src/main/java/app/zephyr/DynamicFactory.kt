/*
 * Turns a project's data-source entries into one drawn value per key, served through a
 * ProjectHandle for the whole run. create validates the entries in list order and draws each key's
 * value once. DrawnValues then only looks keys up, returning null for unknown ones.
 */
package app.zephyr

import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** How dynamic data is generated; a null [seed] draws fresh values. */
data class DynamicConfig(val seed: Long?)

/**
 * Opens a project's dynamic-data source: each data source (data-sources.json)
 * `{"key": "note", "values": ["a", "b"]}` gives its key one of its values, drawn once per run, that
 * flows read as `@note` like a profile value. A profile value of the same key wins over it.
 */
object DynamicFactory {
    /** Null when the project defines no data sources. Profile values are looked up by the planner, before these. */
    fun create(@Suppress("UNUSED_PARAMETER") profiles: List<Profile>, dataSources: List<JsonObject>, config: DynamicConfig): ProjectHandle? {
        if (dataSources.isEmpty()) return null
        // With a seed, the same entries always draw the same values, because they are drawn in
        // list order from one Random.
        val random = config.seed?.let { Random(it) } ?: Random.Default
        val values = LinkedHashMap<String, String>()
        dataSources.forEachIndexed { index, source ->
            val key = (source["key"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("data-sources.json: data source ${index + 1} has no \"key\"")
            // Array items that are arrays or objects are dropped, and numbers are kept as text,
            // e.g. [1, {}, "b"] gives ["1", "b"].
            val choices = (source["values"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
            require(choices.isNotEmpty()) { "data-sources.json: data source \"$key\" has no \"values\"" }
            // The checks run in the order key, values, duplicate, so a repeated key that also has
            // no values fails on its values first.
            require(key !in values) { "data-sources.json: the key \"$key\" is given twice" }
            values[key] = choices.random(random)
        }
        return DrawnValues(values)
    }

    /** The values are drawn up front, so there is nothing to release on close. */
    private class DrawnValues(private val values: Map<String, String>) : ProjectHandle {
        override fun value(key: String): String? = values[key]

        override fun close() = Unit
    }
}
