package app.zephyr

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import java.io.File
import java.util.zip.ZipFile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Opens a Dev Scenario regression bundle (a zip archive) and yields its manifest, scenario plan
 * and network mocks, after checking that both the manifest and bundle.json have a supported
 * schema version.
 */
object RegressionBundleLoader {

    private val json = Json { configureJson(this) }

    /** The fully materialised inputs a run needs, straight out of the archive. */
    data class Loaded(
        val manifest: BundleManifest,
        val plan: ScenarioPlan,
        val networkMocks: List<NetworkMock>,
        val mockGroups: List<MockGroup>,
    )

    /**
     * Loads and validates the bundle; throws [IllegalArgumentException] or [IllegalStateException]
     * with a readable message when the file is missing, incomplete or of an unsupported schema.
     */
    fun load(file: File): Loaded {
        require(file.exists() && file.isFile) { "Regression bundle not found: ${file.absolutePath}" }
        // use closes the archive on every path, including the thrown validation errors.
        ZipFile(file).use { zip ->
            val manifestText = zip.readEntry("manifest.json")
                ?: error("Bundle is missing manifest.json (not a Dev Scenario regression bundle)")
            val manifest = json.decodeFromString(BundleManifest.serializer(), manifestText)
            // The manifest is checked before bundle.json is read, so a wrong manifest version
            // fails first.
            require(manifest.schemaVersion == 1) {
                "Bundle schemaVersion=${manifest.schemaVersion} is not supported by this CLI (expected 1). Re-export from a matching Dev Scenario version."
            }

            val planText = zip.readEntry("bundle.json")
                ?: error("Bundle is missing bundle.json")
            // Check the plan's own schema version before decoding it.
            val planVersion = json.parseToJsonElement(planText).jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull
            // intOrNull gives null for a missing or non-integer schemaVersion, so such plans are
            // rejected here. Checking the raw tree first reports an unsupported version instead of
            // a decoding error.
            require(planVersion == 5) {
                "bundle.json schemaVersion=$planVersion is not supported by this CLI (expected 5). Re-export the bundle from Dev Scenario."
            }
            val plan = json.decodeFromString(ScenarioPlan.serializer(), planText)

            val networkMocks = zip.readList("mocks/network_mocks.json", NetworkMock.serializer())
            val mockGroups = zip.readList("mocks/mock_groups.json", MockGroup.serializer())
            return Loaded(manifest, plan, networkMocks, mockGroups)
        }
    }

    /** A missing or undecodable entry yields an empty list. */
    private fun <T> ZipFile.readList(name: String, serializer: KSerializer<T>): List<T> {
        val text = readEntry(name) ?: return emptyList()
        // A malformed mocks file decodes to an empty list without error, the same as a missing
        // one, so the run goes on with no mocks.
        return runCatching { json.decodeFromString(ListSerializer(serializer), text) }.getOrNull().orEmpty()
    }

    private fun ZipFile.readEntry(name: String): String? {
        val entry = getEntry(name) ?: return null
        return getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private fun configureJson(builder: JsonBuilder) {
        // Unknown keys are skipped so extra fields don't fail decoding; the schemaVersion checks
        // decide compatibility.
        builder.ignoreUnknownKeys = true
    }
}
