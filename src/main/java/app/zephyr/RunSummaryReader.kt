/*
 * Loads a run.json summary from an artifact directory and converts it into the models used to push
 * results. readRunSummary checks that the file exists and parses it. It turns decode and read
 * failures into IllegalArgumentException and fills in a missing run start time. toCaseOutcomes
 * maps each scenario to a CaseOutcome with per-field fallbacks, and toPushRun wraps those outcomes
 * with the run identity, an optional cycle override and the git revision.
 */
package app.zephyr

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.testmanagement.model.CycleOverride
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.RunSource
import java.io.File
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

internal object RunSummaryReader {
    /**
     * Fields in run.json that RunArtifactSummary does not declare are ignored instead of failing
     * the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun readRunSummary(artifactRoot: File): RunArtifactSummary {
        val runJson = File(artifactRoot, "run.json")
        // isFile is false both for a missing path and for a directory named run.json, and both are
        // rejected.
        if (!runJson.isFile) {
            throw IllegalArgumentException(
                "No run.json in ${artifactRoot.absolutePath}: run with --artifact-root pointing there first.",
            )
        }
        val raw = try {
            json.decodeFromString(RunArtifactSummary.serializer(), runJson.readText())
        } catch (error: SerializationException) {
            // Only the first line of the serializer's message is kept, which keeps the error to
            // one line.
            throw IllegalArgumentException(
                "${runJson.absolutePath} is not a Dev Scenario run summary: ${error.message?.lineSequence()?.first()}",
                error,
            )
        } catch (error: IOException) {
            // An unreadable file surfaces as IllegalArgumentException rather than a raw IOException.
            throw IllegalArgumentException(
                "Can't read ${runJson.absolutePath}: ${error.javaClass.simpleName}",
                error,
            )
        }
        // run.json can lack startedAtMs: fall back to the earliest scenario start,
        // then the summary file's mtime, and only then to now.
        if (raw.startedAtMs != null) return raw
        // For example, scenario starts of 5000, null and 3000 give 3000. lastModified reports 0
        // when the time can't be read, which is why 0 is skipped.
        val fallback = raw.scenarios.mapNotNull { it.startedAtMs }.minOrNull()
            ?: runJson.lastModified().takeIf { it > 0L }
            ?: System.currentTimeMillis()
        // Only startedAtMs changes, and every other field is copied as decoded.
        return raw.copy(startedAtMs = fallback)
    }

    fun toCaseOutcomes(summary: RunArtifactSummary): List<CaseOutcome> {
        // Scenarios without their own start time fall back to the run start,
        // the earliest scenario start, or now.
        val fallbackStartMs = summary.startedAtMs
            ?: summary.scenarios.mapNotNull { it.startedAtMs }.minOrNull()
            ?: System.currentTimeMillis()
        // Scenario order and count are kept. The id falls back to the name, and the device name
        // falls back to the serial. A blank external key becomes null, and a negative duration
        // such as -20 becomes 0.
        return summary.scenarios.map { scenario ->
            CaseOutcome(
                scenarioId = scenario.scenarioId ?: scenario.name,
                scenarioName = scenario.name,
                externalId = scenario.externalKey?.trim()?.takeIf { it.isNotEmpty() },
                module = scenario.moduleName,
                status = scenario.status,
                startedAtMs = scenario.startedAtMs ?: fallbackStartMs,
                durationMs = scenario.durationMs.coerceAtLeast(0L),
                attempts = scenario.attempts,
                error = scenario.error,
                deviceName = scenario.deviceName ?: scenario.deviceSerial,
                platform = scenario.platform,
            )
        }
    }

    /**
     * The label defaults to the run id, and the source is always CI, whatever produced the
     * summary.
     */
    fun toPushRun(summary: RunArtifactSummary, override: CycleOverride?, git: Revision): PushRun {
        return PushRun(
            runId = summary.runId,
            label = summary.label ?: summary.runId,
            source = RunSource.CI,
            caseOutcomes = toCaseOutcomes(summary),
            override = override,
            branch = git.branch,
            commit = git.commit,
        )
    }
}
