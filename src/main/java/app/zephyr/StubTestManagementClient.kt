/*
 * Implements TestManagementClient with no I/O: every query returns an empty result, and every
 * creation builds its answer from the request alone.
 */
package app.zephyr

import ge.devtool.app.testmanagement.api.CycleRequest
import ge.devtool.app.testmanagement.api.DryRunRequest
import ge.devtool.app.testmanagement.api.DryRunResult
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsCase
import ge.devtool.app.testmanagement.api.TmsCycle
import ge.devtool.app.testmanagement.api.TmsFolder
import ge.devtool.app.testmanagement.api.TmsPage
import ge.devtool.app.testmanagement.api.TmsProject
import ge.devtool.app.testmanagement.api.TmsStatus
import ge.devtool.app.testmanagement.api.TmsStep

// A stand-in client: reads and writes nothing, returns empty lists
// and placeholder results (dry run).
internal class StubTestManagementClient : TestManagementClient {
    override fun listProjects(): List<TmsProject> = emptyList()
    override fun listStatuses(projectKey: String): List<TmsStatus> = emptyList()
    fun listFolders(projectId: String): List<TmsFolder> = emptyList()
    /**
     * Returns an empty page that passes the requested page number through with 0 and true, so
     * callers stop paging after one call.
     */
    fun listCases(projectId: String, folderId: Long?, page: Int, size: Int): TmsPage<TmsCase> =
        TmsPage(emptyList(), page, 0, true)
    /**
     * Builds a case from the id alone; the third value is the id up to its last "-T" ("ABC-T12"
     * gives "ABC"), or the whole id if there is none.
     */
    fun getCase(id: String): TmsCase =
        TmsCase(id, id, id.substringBeforeLast("-T"))
    fun getCaseSteps(id: String): List<TmsStep> = emptyList()
    override fun listCycles(projectKey: String, folderId: Int): List<TmsCycle> = emptyList()
    /**
     * Echoes the request: the first value is the name quoted after "new".
     */
    override fun createCycle(request: CycleRequest): TmsCycle =
        TmsCycle("new \"${request.name}\"", request.name, request.description)
    override fun createExecution(request: DryRunRequest): DryRunResult = DryRunResult("(dry run)")
}
