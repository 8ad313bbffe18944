package app.zephyr

import ge.devtool.app.e2e.model.CaseKeys
import ge.devtool.app.testmanagement.model.TestManagementSettings
import ge.devtool.app.testmanagement.model.TestManagementSettingsCodec
import java.io.File
import java.util.zip.ZipFile

// reads test-management settings and the linked case keys from a directory or a regression zip
object SettingsLoader {

    // settings plus the file they came from (null when nothing was found)
    fun loadSettings(file: File?): FoundSettings {
        if (file == null || !file.exists()) {
            return FoundSettings(TestManagementSettings(), null)
        }

        return if (isZipFile(file)) {
            // Only an entry named test-management.json at the archive root is read; without it the
            // defaults come back with no source path.
            val text = readZipEntry(file, "test-management.json")
                ?: return FoundSettings(TestManagementSettings(), null)
            FoundSettings(
                settings = TestManagementSettingsCodec.decode(text),
                sourcePath = "${file.absolutePath}!test-management.json",
            )
        } else {
            // The root directory is tried before its content subdirectory, and the first candidate
            // that resolves to an existing file wins.
            val found = projectDirs(file)
                .map(TestManagementSettingsCodec::resolve)
                .firstOrNull { it.isFile }
                ?: return FoundSettings(TestManagementSettings(), null)
            FoundSettings(
                settings = TestManagementSettingsCodec.decode(found.readText()),
                sourcePath = found.absolutePath,
            )
        }
    }

    // valid, normalized, deduped, sorted, just the project part
    fun loadLinkedProjects(file: File?): List<String> {
        if (file == null || !file.exists()) return emptyList()

        val raw = if (isZipFile(file)) {
            // a flow's own meta, or else the metas nested in its artifact
            RegressionBundleLoader.load(file).plan.runs
                .flatMap { node -> node.meta?.let(::listOf) ?: node.artifact?.let(::flatten).orEmpty() }
                .mapNotNull { it.caseKey }
        } else {
            // a directory: the first candidate that is an archive
            projectDirs(file)
                .firstOrNull(ArchiveReader::isProject)
                ?.let(::collectKeys)
                .orEmpty()
        }

        // Keys are trimmed before validation, and distinct runs after projectOf, so two keys with
        // the same project part yield one entry.
        return raw.map(String::trim)
            .filter(CaseKeys::isValid)
            .map(CaseKeys::projectOf)
            .distinct()
            .sorted()
    }

    private fun collectKeys(file: File): List<String> {
        val contents = ArchiveReader.read(file).contents
        val fromScenarios = contents.scenarios.mapNotNull { it.caseKey }
        // flow files go through the header parser; only those yielding a key count
        val fromFlows = contents.flows.mapNotNull { FlowHeaderParser.parse(it.content).key }
        return fromScenarios + fromFlows
    }

    /**
     * An event's own meta is taken in preference to its artifact, which is walked recursively.
     */
    private fun flatten(spec: ArtifactSpec): List<FlowMeta> =
        spec.events.flatMap { event ->
            event.meta?.let(::listOf) ?: event.artifact?.let(::flatten).orEmpty()
        }

    private fun readZipEntry(file: File, name: String): String? =
        ZipFile(file).use { zip ->
            val entry = zip.getEntry(name) ?: return@use null
            zip.getInputStream(entry).use { stream -> stream.readBytes().decodeToString() }
        }

    /**
     * A zip is recognised by its extension alone, in any letter case.
     */
    private fun isZipFile(file: File): Boolean =
        file.isFile && file.extension.equals("zip", ignoreCase = true)

    // root first, then its content subdir
    private fun projectDirs(file: File): List<File> =
        if (!file.isDirectory) {
            // A plain file that is not a zip gives no candidates, so settings fall back to
            // defaults and no case keys are found.
            emptyList()
        } else {
            listOf(file, File(file, "content"))
        }
}
