package app.zephyr

import ge.devtool.app.testmanagement.api.CycleRequest
import ge.devtool.app.testmanagement.api.DryRunRequest
import ge.devtool.app.testmanagement.api.DryRunResult
import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsCycle
import ge.devtool.app.testmanagement.api.TmsProject
import ge.devtool.app.testmanagement.api.TmsStatus

// Клиент-заглушка: ничего не читает и не пишет, возвращает пустые списки
// и условные результаты (dry run).
internal class StubTestManagementClient : TestManagementClient {
    override fun listProjects(): List<TmsProject> = emptyList()
    override fun listStatuses(projectId: String): List<TmsStatus> = emptyList()
    override fun listCycles(projectId: String, folderId: Int): List<TmsCycle> = emptyList()
    /**
     * Nothing is stored. The returned id says it would be new: "new SHOP cycle \"<name>\"".
     */
    override fun createCycle(request: CycleRequest): TmsCycle =
        TmsCycle("new ${request.projectKey} cycle \"${request.name}\"", request.name, request.description)
    override fun dryRun(request: DryRunRequest): DryRunResult = DryRunResult("(dry run)")

    companion object
}
