/*
 * Pushes a finished run's test results to the configured test-management provider. run reads the
 * run summary from the artifact root, loads settings, and builds the push run. It then either
 * simulates the push with a stub client or sends it using a token. Every failure goes through
 * reportError, which returns 0 with a warning, or 1 with an error under strict mode. A real push
 * keeps its ledger, cycle cache and zephyr-push.json in the artifact root. The constructor
 * parameters let the environment, pusher, output and revision lookup be swapped out.
 */
package app.zephyr

import ge.devtool.app.storage.SecretRedaction
import ge.devtool.app.testmanagement.TokenSource
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.model.PushReport
import ge.devtool.app.testmanagement.model.TestManagementSettings
import ge.devtool.app.testmanagement.push.CycleCache
import ge.devtool.app.testmanagement.push.PushLedger
import ge.devtool.app.testmanagement.push.ResultPusher
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json

class ZephyrPushCommand(
    private val env: (String) -> String? = System::getenv,
    private val pusherFactory: PusherFactory = PusherFactory.default,
    private val out: (String) -> Unit = ::println,
    private val err: (String) -> Unit = ::printErr,
    private val revisionReader: (File?) -> Revision = GitInfoReader(env)::resolve,
) {

    companion object {
        private val json = Json {
            prettyPrint = true
            encodeDefaults = true
        }

        private fun printErr(message: String) = System.err.println(message)
    }

    fun run(
        artifactRoot: File,
        projectOverride: File?,
        options: ZephyrCliOptions,
        showTable: Boolean,
    ): Int {
        // Declared outside the try so they can be used afterwards; each catch returns, so all
        // three are assigned past this block.
        val summary: RunArtifactSummary
        val settings: TestManagementSettings
        val projectPath: File?
        try {
            summary = RunSummaryReader.readRunSummary(artifactRoot)
            // An explicit project path wins over the input path recorded in the run summary. Both
            // may be absent, leaving null.
            projectPath = projectOverride ?: summary.inputPath?.let(::File)
            settings = withCycle(SettingsLoader.loadSettings(projectPath).settings, options.cycleName)
        } catch (e: IllegalArgumentException) {
            return reportError(options, e.message.orEmpty())
        } catch (e: IOException) {
            // Only the exception's class name is reported, not its message.
            return reportError(options, "Can't read the settings: ${e.javaClass.simpleName}")
        }

        // Checked before the run is built, so an unknown provider stops even a dry run with
        // nothing sent.
        val missingProvider = TestManagementProviders.find(settings.provider) == null
        if (missingProvider) {
            return reportError(
                options,
                "${TestManagementProviders.unknownProviderMessage(settings.provider)} Nothing was sent.",
            )
        }

        val run = RunSummaryReader.toPushRun(
            summary = summary,
            override = options.toCycleOverride(),
            git = revisionReader(projectPath),
        )

        // A dry run prints the table whatever showTable says. It writes no
        // zephyr-push.json and always returns 0.
        if (options.dryRun) {
            // Never needs the token.
            val report = ResultPusher(StubTestManagementClient(), settings, PushLedger()).push(run)
            printReport(report, dryRun = true, showTable = true)
            return 0
        }

        // The fallback passed here always yields null.
        val token = TokenSource(::fallbackToken, env).resolve()
        if (token == null) {
            return reportError(
                options,
                "DS_ZEPHYR_TOKEN is not set: nothing was sent to Zephyr.",
            )
        }

        // An IllegalArgumentException from creating or pushing is reported without writing
        // zephyr-push.json.
        val report = try {
            pusherFactory.create(
                settings = settings,
                token = token.value,
                ledger = PushLedger(File(artifactRoot, "zephyr-ledger.json")),
                cache = CycleCache(File(artifactRoot, "zephyr-cycles.json")),
            ).push(run)
        } catch (e: IllegalArgumentException) {
            return reportError(options, e.message.orEmpty())
        }

        // Written before the error checks below, so a push with errors or a fatal error still
        // leaves its report on disk.
        writeReportFile(artifactRoot, report)
        printReport(report, dryRun = false, showTable = showTable)

        // A fatal error takes precedence: with errors = 3 and fatalError set, only "Zephyr
        // stopped" is reported. Without strict mode both cases still return 0.
        return when {
            report.fatalError != null -> reportError(options, "Zephyr stopped: ${report.fatalError}")
            report.errors > 0 -> reportError(
                options,
                "${report.errors} case(s) not sent to Zephyr; see zephyr-push.json."
            )
            else -> 0
        }
    }

    private fun printReport(report: PushReport, dryRun: Boolean, showTable: Boolean) {
        out(PushReportFormatter.summarize(report, dryRun))
        if (showTable) PushReportFormatter.formatTable(report, dryRun).forEach(out)
    }

    /**
     * Writes the report next to the run artifacts. Failure to write it only warns.
     */
    private fun writeReportFile(artifactRoot: File, report: PushReport) {
        try {
            // Only IOException is caught below, so a serialization failure here propagates out of
            // run.
            val encoded = json.encodeToString(PushReport.serializer(), report)
            File(artifactRoot, "zephyr-push.json").writeText(
                SecretRedaction.redactJson(encoded, json) + "\n"
            )
        } catch (e: IOException) {
            err("warning: zephyr-push.json not written: ${e.javaClass.simpleName}")
        }
    }

    /** Only the cycle name changes when `--zephyr-cycle-name` is given; the keys stay as configured. */
    private fun withCycle(settings: TestManagementSettings, cycleName: String?): TestManagementSettings {
        // A blank name counts as absent, so "  " keeps the configured name template.
        if (cycleName.isNullOrBlank()) return settings
        return settings.copy(cycles = settings.cycles.copy(nameTemplate = cycleName))
    }

    private fun reportError(options: ZephyrCliOptions, message: String): Int {
        // Redacted before printing, in both the strict and the lenient branch.
        val clean = SecretRedaction.redact(message)
        return if (options.strict) {
            err("error: $clean")
            1
        } else {
            err("warning: $clean")
            0
        }
    }

    private fun fallbackToken(): String? = null
}
