/*
 * Declares the calls the result push needs from a server: reading projects, statuses and cycles,
 * creating a cycle, and posting one execution per call.
 */
package ge.devtool.app.testmanagement.api

/**
 * A test management server. Calls throw [TmsFailure]: [TmsFailure.Unauthorized] when the token is refused.
 * Projects are named by their Jira project keys.
 */
interface TestManagementClient {
    fun listProjects(): List<TmsProject>

    /** The execution statuses of a project. */
    fun listStatuses(projectKey: String): List<TmsStatus>

    /** The cycles of a project, in the folder [folderId] or all of them when it is [ANY_FOLDER]. */
    fun listCycles(projectKey: String, folderId: Int): List<TmsCycle>

    fun createCycle(request: CycleRequest): TmsCycle

    /** Posts one test execution. */
    fun createExecution(request: DryRunRequest): DryRunResult

    companion object {
        /**
         * Passed as folderId to listCycles to mean "no folder filter".
         */
        const val ANY_FOLDER = 0
    }
}
