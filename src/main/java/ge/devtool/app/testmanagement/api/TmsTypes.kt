/*
 * Plain value types going in and out of TestManagementClient calls. Times are in milliseconds, and
 * project keys are Jira project keys.
 */
package ge.devtool.app.testmanagement.api

/** A project of the server; [key] is the Jira project key. */
data class TmsProject(val id: Long, val key: String)

/** A test execution status, like "Pass". */
data class TmsStatus(val name: String, val archived: Boolean)

class TmsFolder

/**
 * For a key like "SHOP-T123", CaseKeys.projectOf gives "SHOP".
 */
data class TmsCase(val key: String, val name: String, val projectKey: String)

class TmsStep

/** One page of a paged list; [page] counts from 0 and [last] is true on the final page. */
data class TmsPage<T>(val items: List<T>, val page: Int, val total: Int, val last: Boolean)

/** A test cycle; [plannedStartMs] is when it was planned to start, when the server says. */
data class TmsCycle(
    val key: String,
    val name: String,
    val description: String?,
    val plannedStartMs: Long? = null,
)

/** A new test cycle in [projectKey]. */
data class CycleRequest(
    val projectKey: String,
    val name: String,
    val description: String?,
    val plannedStartMs: Long? = null,
)

/**
 * One test execution: [statusName] is an execution status of the project, [executionTimeMs] how long the case ran,
 * [actualEndMs] when it ended.
 */
data class DryRunRequest(
    val projectKey: String,
    val testCaseKey: String,
    val testCycleKey: String,
    val statusName: String,
    val actualEndMs: Long? = null,
    val executionTimeMs: Long? = null,
    val comment: String? = null,
)

/** The key (or, failing that, the id) of a posted execution. */
data class DryRunResult(val executionKey: String)
