/*
 * Runs the pre-flight as a chain in which any failing step logs one line and returns exit code 1:
 * settings, provider lookup, token, linked projects, client creation, then a connection or status
 * probe. Environment lookup, client building and output are injected, so the chain runs against
 * whatever they supply. The result is 0 only when the last probe finds no problem.
 */
package app.zephyr

import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TestManagementProviders
import ge.devtool.app.testmanagement.api.TmsFailure
import ge.devtool.app.testmanagement.model.CycleMode
import ge.devtool.app.testmanagement.model.TestManagementSettings
import ge.devtool.app.testmanagement.TokenSource

import java.io.File
import java.io.IOException

/**
 * Implements `zephyr check`, the pre-flight before a push.
 *
 * Reports the settings and how cycles are chosen, checks that the provider is known and a token is present, then
 * asks every linked or fixed-cycle project whether the statuses a push sends exist there. With no such project it
 * only checks that the token connects.
 */
class ZephyrSync(
    private val env: (String) -> String? = System::getenv,
    private val clientFactory: ClientFactory = ClientFactory.defaultFactory,
    private val log: (String) -> Unit = ::println,
) {
    fun check(projectRoot: File): Int {
        // Settings come first: the client is built from them.
        val settings = loadSettings(projectRoot) ?: return 1
        logSettings(settings)

        if (TestManagementProviders.find(settings.provider) == null) {
            log(TestManagementProviders.unknownProviderMessage(settings.provider))
            return 1
        }

        // The fallback yields null, so when resolve finds nothing the check stops here with 1.
        val resolved = TokenSource(fallback = { null }, env = env).resolve() ?: run {
            log("Token: missing; set $ENV_VAR")
            return 1
        }
        log("Token: from $ENV_VAR")

        // Null means loading failed and was already logged, while an empty list is valid and can
        // lead to the connection-only check.
        val linkedKeys = loadLinkedProjects(projectRoot) ?: return 1

        // Projects named by fixed cycles are checked along with the linked ones.
        val projects = (linkedKeys + settings.cycles.fixed.keys).distinct().sorted()

        val client = try {
            clientFactory.create(settings, resolved.value)
        } catch (problem: IllegalArgumentException) {
            log("Server: ${problem.message}")
            return 1
        }

        return if (projects.isEmpty()) {
            checkConnection(client)
        } else {
            checkStatuses(client, projects)
        }
    }

    private fun loadSettings(projectRoot: File): TestManagementSettings? {
        return try {
            val loaded = SettingsLoader.loadSettings(projectRoot)
            val origin = loaded.sourcePath ?: "no test-management.json found, using the defaults"
            log("Settings: $origin")
            loaded.settings
        } catch (problem: IllegalArgumentException) {
            log("Settings: ${problem.message}")
            null
        } catch (problem: IOException) {
            // For IO failures only the exception's class name is logged, along with the folder.
            log("Settings: can't read $projectRoot (${problem.javaClass.simpleName})")
            null
        }
    }

    /**
     * All three exception types log the same Project line, using the class name when there is no
     * message, and any other exception propagates.
     */
    private fun loadLinkedProjects(projectRoot: File): List<String>? {
        return try {
            SettingsLoader.loadLinkedProjects(projectRoot)
        } catch (problem: IllegalArgumentException) {
            log("Project: ${problem.message ?: problem.javaClass.simpleName}")
            null
        } catch (problem: IllegalStateException) {
            log("Project: ${problem.message ?: problem.javaClass.simpleName}")
            null
        } catch (problem: IOException) {
            log("Project: ${problem.message ?: problem.javaClass.simpleName}")
            null
        }
    }

    private fun logSettings(settings: TestManagementSettings) {
        log("Server: ${settings.baseUrl}")
        val cycles = settings.cycles
        val strategy = when (cycles.mode) {
            // The one-per-module suffix is added only when splitByModule is set.
            CycleMode.AUTO -> "auto \"${cycles.nameTemplate}\", reused for ${cycles.reuseHours} h" +
                    if (cycles.splitByModule) ", one per module" else ""

            // ifEmpty applies to the joined entries, so an empty fixed map logs "fixed (none
            // set)".
            CycleMode.FIXED -> "fixed " + cycles.fixed.entries.joinToString(", ") { "${it.key} → ${it.value}" }
                .ifEmpty { "(none set)" }
        }
        log("Cycles: $strategy")
        log("Statuses sent: passed → $PASSED_STATUS, failed → $FAILED_STATUS, stopped → not sent")
    }

    /**
     * With no linked scenarios there is no project to ask statuses about, so only the token is checked.
     */
    private fun checkConnection(client: TestManagementClient): Int {
        log("No linked scenarios found: checking the token only.")
        return try {
            // Any successful listing counts as connected, even one that returns zero projects.
            val projects = client.listProjects()
            log("Connected · ${projects.size} project(s)")
            0
        } catch (failure: TmsFailure) {
            log("Connection: ${failure.message}")
            1
        }
    }

    private fun checkStatuses(client: TestManagementClient, projects: List<String>): Int {
        val required = listOf(PASSED_STATUS, FAILED_STATUS)
        var problems = 0
        for (project in projects) {
            val active: List<String>
            try {
                // Archived statuses are dropped first, so a Pass that exists only as archived is
                // still reported as missing.
                active = client.listStatuses(project).filterNot { it.archived }.map { it.name }
            } catch (unauthorized: TmsFailure.Unauthorized) {
                /* An unauthorized token fails every project alike: stop at the first. */
                log("$project: ${unauthorized.message}")
                return 1
            } catch (failure: TmsFailure) {
                log("$project: ${failure.message}")
                // Other failures add one problem and move on to the next project.
                problems++
                continue
            }

            log("$project: ${active.joinToString().ifEmpty { "no statuses" }}")
            for (name in required) {
                // Matching ignores case: a project with pass and Done has Pass but lacks Fail,
                // which adds one problem.
                if (active.none { it.equals(name, ignoreCase = true) }) {
                    log("  missing status \"$name\": results for this project can't be sent")
                    problems++
                }
            }
        }
        // One problem or many both give exit code 1.
        return if (problems == 0) 0 else 1
    }

    private companion object {
        /**
         * Used here only in the token log lines.
         */
        const val ENV_VAR = "DS_ZEPHYR_TOKEN"
        const val PASSED_STATUS = "Pass"
        const val FAILED_STATUS = "Fail"
    }
}
