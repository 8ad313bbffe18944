/*
 * Walks a run's case outcomes in order and sorts each one into not linked, not run, invalid, not
 * sendable, already sent, sent or failed. It then builds a PushReport from the counts and rows.
 * For each sendable case it resolves the cycle once per project and module through chooseCycle,
 * checks PushLedger, creates the execution and records it in the ledger at once. Cycle results,
 * good or bad, are kept for the rest of the push, so a failed lookup is not retried. Unauthorized,
 * TimedOut and local write failures end the loop early and leave later cases out of the report.
 */
package ge.devtool.app.testmanagement.push

import ge.devtool.app.e2e.model.CaseKeys
import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.CaseStatus
import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.testmanagement.api.CycleRequest
import ge.devtool.app.testmanagement.api.Deadline
import ge.devtool.app.testmanagement.api.DryRunRequest
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.Timing
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.CycleMode
import ge.devtool.app.testmanagement.model.PushCycle
import ge.devtool.app.testmanagement.model.PushReport
import ge.devtool.app.testmanagement.model.PushRow
import ge.devtool.app.testmanagement.model.PushRun
import ge.devtool.app.testmanagement.model.SkipReason
import ge.devtool.app.testmanagement.model.TestManagementSettings
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Sends a run's linked cases to test management: one execution per case, in the cycle the override or the settings
 * choose. Passed cases go as "Pass", failed ones as "Fail"; stopped ones are not sent, skipped ones never ran.
 *
 * A refused token or a spent time budget stops the push ([PushReport.fatalError]); any other failed call only fails
 * its own case (or the cases of a cycle that couldn't be found or made).
 */
class ResultPusher(
    private val client: TestManagementClient,
    private val settings: TestManagementSettings,
    private val ledger: PushLedger,
    private val cache: CycleCache = CycleCache(),
) {
    /**
     * Raised when the settings or the template can't yield a cycle; it fails only the cases of
     * that project and module.
     */
    private class CycleProblem(message: String) : Exception(message)

    /**
     * Raised when a local JSON file can't be written; it ends the push, since going on could send
     * a case twice.
     */
    private class Stop(message: String) : Exception(message)

    /** Throws IllegalArgumentException for a cycle name template it can't expand. */
    fun push(run: PushRun): PushReport {
        val cycleSettings = settings.cycles
        /**
         * The template is checked once, up front, so an unknown placeholder throws before any call
         * is made; FIXED mode never reads the template.
         */
        if (cycleSettings.mode == CycleMode.AUTO) checkTemplate(cycleSettings.nameTemplate)

        /**
         * Keyed by project and module (module is null when not split); the LinkedHashMap keeps
         * first-use order for the report's cycle list.
         */
        val cycles = LinkedHashMap<Pair<String, String?>, Result<PushCycle>>()
        val rows = mutableListOf<PushRow>()
        var sent = 0
        var errors = 0
        var notLinked = 0
        var notRun = 0
        var fatalError: String? = null

        for (outcome in run.caseOutcomes) {
            val caseKey = outcome.externalId
            // Cases with no external id get no row, only a notLinked count.
            if (caseKey == null) {
                notLinked++
                continue
            }
            // Skipped cases get no row either, so among the statuses that statusNameOf maps to
            // null, only ABORTED reaches the STATUS_NOT_SENT branch below.
            if (outcome.status == CaseStatus.SKIPPED) {
                notRun++
                continue
            }
            val row = PushRow(caseKey = caseKey, scenarioName = outcome.scenarioName)
            if (!CaseKeys.isValid(caseKey)) {
                // An invalid key counts as an error and is never sent.
                rows += row.copy(error = "\"$caseKey\" is not a test case key like PROJ-T123")
                errors++
                continue
            }
            val statusName = statusNameOf(outcome.status)
            if (statusName == null) {
                // Not sent, and not counted as an error.
                rows += row.copy(skipped = SkipReason.STATUS_NOT_SENT)
                continue
            }

            val projectKey = CaseKeys.projectOf(caseKey)
            // Only auto cycles are split by module; an override or a fixed cycle serves the whole project.
            val splits = cycleSettings.mode == CycleMode.AUTO && cycleSettings.splitByModule &&
                run.override?.cycleFor(projectKey) == null
            // Example with splitByModule on: cases of PROJ in modules app and core go to two
            // cycles keyed (PROJ, app) and (PROJ, core); without splitting, both share (PROJ,
            // null).
            val module = outcome.module?.takeIf { splits }
            try {
                // chooseCycle runs at most once per key; later cases reuse the stored success or
                // failure.
                val cycle = cycles.getOrPut(projectKey to module) {
                    try {
                        Result.success(chooseCycle(run, projectKey, module))
                    } catch (problem: CycleProblem) {
                        Result.failure(problem)
                    } catch (failure: TmsFailure) {
                        // These two are rethrown instead of stored, so they reach the outer catch
                        // and end the push.
                        if (failure is TmsFailure.Unauthorized || failure is TmsFailure.TimedOut) throw failure
                        Result.failure(failure)
                    }
                }.getOrElse { problem ->
                    rows += row.copy(statusName = statusName, error = "no cycle for $projectKey: ${problem.message}")
                    errors++
                    continue
                }

                // The check is per cycle, so a case sent to some other cycle before is still sent
                // here. A broken ledger file throws IllegalArgumentException, which nothing here
                // catches.
                val earlier = ledger.find(cycle.cycleKey, caseKey)
                if (earlier != null) {
                    // The row keeps the earlier execution key and counts neither as sent nor as an
                    // error.
                    rows += row.copy(
                        statusName = statusName,
                        cycleKey = cycle.cycleKey,
                        executionKey = earlier,
                        skipped = SkipReason.ALREADY_SENT,
                    )
                    continue
                }

                val executionKey = try {
                    client.createExecution(executionOf(run, outcome, projectKey, cycle.cycleKey, statusName)).executionKey
                } catch (failure: TmsFailure) {
                    // Other failures fail only this case, and the loop moves on.
                    if (failure is TmsFailure.Unauthorized || failure is TmsFailure.TimedOut) throw failure
                    rows += row.copy(statusName = statusName, cycleKey = cycle.cycleKey, error = failure.message)
                    errors++
                    continue
                }
                // The case counts as sent before the ledger write, so it stays counted in the
                // report even when the write below raises Stop.
                sent++
                rows += row.copy(statusName = statusName, cycleKey = cycle.cycleKey, executionKey = executionKey)
                // The ledger is written after every single send, not at the end, so an early stop
                // still leaves it matching what reached the server.
                try {
                    ledger.record(PushLedger.Entry(cycle.cycleKey, caseKey, executionKey))
                } catch (e: IOException) {
                    throw Stop("zephyr-ledger.json not written (${e.javaClass.simpleName}); stopped so nothing is sent twice")
                }
            } catch (failure: TmsFailure) {
                // Reached only by Unauthorized or TimedOut; cases after this one get no row and no
                // count.
                fatalError = failure.message
                break
            } catch (stop: Stop) {
                fatalError = stop.message
                break
            }
        }

        /**
         * Only cycles that were found or made are listed; failed lookups show up only in the rows.
         */
        return PushReport(
            runId = run.runId,
            sent = sent,
            errors = errors,
            notLinkedCount = notLinked,
            notRunCount = notRun,
            cycles = cycles.values.mapNotNull { it.getOrNull() },
            rows = rows,
            fatalError = fatalError,
        )
    }

    /**
     * The override wins for the projects it names; then a fixed cycle, or in AUTO mode the cycle of this run (cache),
     * a recent one of the same name, or a new one.
     */
    private fun chooseCycle(run: PushRun, projectKey: String, module: String?): PushCycle {
        // An override skips the settings, the cache and the server; its key is used without any
        // call.
        run.override?.cycleFor(projectKey)?.let { return PushCycle(projectKey = projectKey, cycleKey = it) }

        val cycleSettings = settings.cycles
        if (cycleSettings.mode == CycleMode.FIXED) {
            // A project missing from cycles.fixed fails all its cases through CycleProblem,
            // without any call.
            val key = cycleSettings.fixed[projectKey]
                ?: throw CycleProblem("cycles.fixed in test-management.json names no cycle for it")
            return PushCycle(projectKey = projectKey, cycleKey = key)
        }

        val name = expand(cycleSettings.nameTemplate, run, projectKey, module)
        // A cache hit, from an earlier push of this run, needs no server call.
        cache.find(projectKey, module, name)?.let {
            return PushCycle(projectKey, it.cycleKey)
        }

        val now = System.currentTimeMillis()
        // reuseHours is an Int widened by the Long factor: 12 hours gives 43,200,000 ms.
        val reuseMs = cycleSettings.reuseHours * 3_600_000L
        // With reuseHours 0, nothing is listed, and a cache miss always creates a new cycle.
        val recent = if (reuseMs > 0) {
            // Only cycles with exactly this name and a known start inside the window count, and
            // the latest start wins. Cycles with no start are never reused.
            client.listCycles(projectKey, TestManagementClient.ANY_FOLDER)
                .filter { it.name == name && it.plannedStartMs != null && now - it.plannedStartMs <= reuseMs }
                .maxByOrNull { it.plannedStartMs ?: 0L }
        } else {
            null
        }
        // A new cycle starts now and carries the run's label, id, source, branch and commit as its
        // description.
        val cycle = recent ?: client.createCycle(
            CycleRequest(
                projectKey = projectKey,
                name = name,
                description = describe(run),
                plannedStartMs = now,
            ),
        )
        // The choice is cached whether the cycle was reused or created, so a second push of the
        // run neither lists nor creates again.
        try {
            cache.remember(CycleCache.Entry(projectKey, module, name, cycle.key))
        } catch (e: IOException) {
            throw Stop("zephyr-cycles.json not written (${e.javaClass.simpleName}); stopped")
        }
        return PushCycle(projectKey, cycle.key)
    }

    private fun executionOf(
        run: PushRun,
        outcome: CaseOutcome,
        projectKey: String,
        cycleKey: String,
        statusName: String,
    ): DryRunRequest {
        // Example: label nightly, device D, platform P and 3 attempts give "Dev Scenario run
        // nightly on D (P) after 3 attempts"; an error follows on a new line after
        // SecretRedaction.redact.
        val comment = buildList {
            add("Dev Scenario run ${run.label}")
            // The platform is added only together with a device name.
            outcome.deviceName?.let { device -> add("on $device" + (outcome.platform?.let { " ($it)" } ?: "")) }
            if (outcome.attempts > 1) add("after ${outcome.attempts} attempts")
        }.joinToString(" ") + (outcome.error?.let { "\n" + SecretRedaction.redact(it) } ?: "")
        // actualEndMs is start plus duration: a start of 1,000,000 ms and a duration of 2,500 ms
        // give 1,002,500.
        return DryRunRequest(
            projectKey = projectKey,
            testCaseKey = outcome.externalId.orEmpty(),
            testCycleKey = cycleKey,
            statusName = statusName,
            actualEndMs = outcome.startedAtMs + outcome.durationMs,
            executionTimeMs = outcome.durationMs,
            comment = comment,
        )
    }

    /**
     * Example: "Results of Dev Scenario run L (R1), CI, branch main, commit abc123."; branch and
     * commit are left out when null.
     */
    private fun describe(run: PushRun): String =
        buildList {
            add("Results of Dev Scenario run ${run.label} (${run.runId}), ${run.source}")
            run.branch?.let { add("branch $it") }
            run.commit?.let { add("commit $it") }
        }.joinToString(", ") + "."

    private fun expand(template: String, run: PushRun, projectKey: String, module: String?): String {
        // The date comes from the earliest case start, so every cycle of one run gets the same
        // date even if the run crosses midnight; with no outcomes, the current time is used.
        val runStartMs = run.caseOutcomes.minOfOrNull { it.startedAtMs } ?: System.currentTimeMillis()
        val values = mapOf(
            "project" to projectKey,
            "module" to module.orEmpty(),
            "date" to DATE_FORMAT.format(Instant.ofEpochMilli(runStartMs)),
            "source" to run.source.name,
            "branch" to run.branch.orEmpty(),
        )
        // getValue can't miss here, because checkTemplate has already rejected unknown names;
        // emptied placeholders leave double spaces, which are collapsed and trimmed.
        val name = PLACEHOLDER.replace(template) { values.getValue(it.groupValues[1]) }
            .replace(Regex("\\s+"), " ")
            .trim()
        // For example, the template "{branch}" with no branch gives an empty name, which fails
        // only that project's cases.
        if (name.isEmpty()) throw CycleProblem("the cycle name template \"$template\" gives an empty name")
        return name
    }

    private fun checkTemplate(template: String) {
        // Only letter-only names in braces count as placeholders, and the match is case-sensitive:
        // "{Date}" is rejected, while "{run_id}" doesn't match at all and stays in the name as
        // literal text.
        val unknown = PLACEHOLDER.findAll(template).map { it.groupValues[1] }.filterNot { it in PLACEHOLDERS }.toList()
        require(unknown.isEmpty()) {
            "The cycle name template \"$template\" has unknown placeholder(s) ${unknown.joinToString { "{$it}" }}; " +
                "use ${PLACEHOLDERS.joinToString { "{$it}" }}."
        }
    }

    companion object {
        /**
         * 300,000 ms is five minutes for all the calls of one push together.
         */
        private const val PUSH_BUDGET_MS = 300_000L
        private val PLACEHOLDER = Regex("\\{([A-Za-z]+)}")
        private val PLACEHOLDERS = listOf("project", "module", "date", "source", "branch")
        /**
         * Dates use the machine's default time zone, so the same run can get a different {date} on
         * machines in different zones.
         */
        private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())

        /** The status name an outcome is sent with; null when it is not sent. */
        fun statusNameOf(status: CaseStatus): String? = when (status) {
            CaseStatus.PASSED -> "Pass"
            CaseStatus.FAILED -> "Fail"
            // ABORTED is not sent; SKIPPED is filtered out in push before this is asked.
            CaseStatus.ABORTED, CaseStatus.SKIPPED -> null
        }

        /**
         * One Deadline of PUSH_BUDGET_MS is made here and handed to the client, so every call this
         * pusher makes shares it.
         */
        fun forSettings(settings: TestManagementSettings, token: String, ledger: PushLedger, cache: CycleCache): ResultPusher =
            ResultPusher(
                client = TestManagementProviders.client(
                    settings = settings,
                    token = token,
                    deadline = Deadline.start(Timing.System, PUSH_BUDGET_MS),
                ),
                settings = settings,
                ledger = ledger,
                cache = cache,
            )
    }
}
