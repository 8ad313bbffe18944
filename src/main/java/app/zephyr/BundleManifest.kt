/*
 * Models manifest.json: a schema version, a bundle name and the counts of its scenarios, chains
 * and units, nested as Counts.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/** A regression bundle's manifest.json. */
@Serializable
data class BundleManifest(
    val schemaVersion: Int,
    val name: String,
    val counts: Counts,
) {
    @Serializable
    data class Counts(
        val scenarios: Int,
        val chains: Int,
        val units: Int,
    )
}
