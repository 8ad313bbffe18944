/*
 * Turns run results into one case summary per executed flow. collectCases matches each result to
 * its run assignment by index and expands the run's node into flows, flattening nested specs. For
 * each flow it selects that flow's unit results by unit id. buildReport then folds those results
 * into a status, timing, attempts and error line. Output follows the order of the results, then
 * the order of the flows.
 */
package app.zephyr

import ge.devtool.app.model.CaseStatus
import ge.devtool.app.model.DevicePlatform

/** Builds report cases from executed units, one per flow that has at least one unit result. */
object CaseReportBuilder {

    fun collectCases(
        runs: List<RunAssignment>,
        results: List<AssignmentResult>,
    ): List<ScenarioArtifactSummary> {
        // If two runs share an index, associateBy keeps the later one.
        val runByIndex = runs.associateBy { it.index }
        val out = mutableListOf<ScenarioArtifactSummary>()
        for (res in results) {
            // A result is dropped when no run matches its index or that run has no node.
            val node = runByIndex[res.index]?.run ?: continue
            val device = res.session.device
            val nodes = resolveNodes(node)
            for ((meta, chainName) in nodes) {
                // Units without a result are ignored; a flow with 3 units and 2 results yields 2.
                val unitResults = meta.units.mapNotNull { res.units[it.id] }
                if (unitResults.isEmpty()) continue
                val report = buildReport(meta, unitResults, chainName)
                // The device serial is kept only when some unit reported a device name.
                out += report.copy(
                    deviceSerial = device?.id?.takeIf { unitResults.any { u -> u.deviceName != null } },
                    platform = toPlatform(res.session.kind),
                )
            }
        }
        return out
    }

    // A node is either a single flow (no chain name) or a spec whose nested flows carry the spec's name.
    private fun resolveNodes(node: FlowNode): List<Pair<FlowMeta, String?>> {
        node.meta?.let { return listOf(it to null) }
        node.artifact?.let { spec -> return collectNodes(spec).map { it to spec.name } }
        return emptyList()
    }

    /**
     * Walks events depth-first in order; an event's meta is used before its nested artifact.
     */
    private fun collectNodes(spec: ArtifactSpec): List<FlowMeta> = spec.events.flatMap { ev ->
        ev.meta?.let { listOf(it) } ?: ev.artifact?.let { collectNodes(it) } ?: emptyList()
    }

    private fun buildReport(
        meta: FlowMeta,
        unitResults: List<UnitRunResult>,
        chainName: String?,
    ): ScenarioArtifactSummary {
        val status = deriveStatus(unitResults)
        val name = meta.name
        val id = meta.id.removePrefix("flow::")
        val key = meta.caseKey
        val module = meta.module
        // Takes the earliest known start, or null when no unit recorded one.
        val start = unitResults.mapNotNull { it.startedAt }.minOrNull()
        // A missing duration counts as 0, so 1200, null and 800 sum to 2000.
        val duration = unitResults.sumOf { it.duration ?: 0L }
        // maxOf cannot throw here because empty lists were skipped in collectCases; attempts are
        // floored at 1.
        val attempts = unitResults.maxOf { it.attempts }.coerceAtLeast(1)
        // Takes the first failed or aborted unit in list order; without an error text it reads
        // like "login failed".
        val errorLine = unitResults
            .firstOrNull { it.status == StepStatus.FAILED || it.status == StepStatus.ABORTED }
            ?.let { it.error ?: "${it.name} ${it.status.name.lowercase()}" }
            ?.takeIf { status == CaseStatus.FAILED || status == CaseStatus.ABORTED }
        val device = unitResults.firstNotNullOfOrNull { it.deviceName }

        return ScenarioArtifactSummary(
            name = name,
            scenarioId = id,
            externalKey = key,
            moduleName = module,
            status = status,
            startedAtMs = start,
            durationMs = duration,
            attempts = attempts,
            error = errorLine,
            deviceName = device,
            chainName = chainName,
        )
    }

    /**
     * Abort outranks failure, so [FAILED, ABORTED] gives ABORTED; a mix of skipped and passed
     * units gives PASSED.
     */
    private fun deriveStatus(unitResults: List<UnitRunResult>): CaseStatus = when {
        unitResults.any { it.status == StepStatus.ABORTED } -> CaseStatus.ABORTED
        unitResults.any { it.status == StepStatus.FAILED } -> CaseStatus.FAILED
        unitResults.all { it.status == StepStatus.SKIPPED } -> CaseStatus.SKIPPED
        else -> CaseStatus.PASSED
    }

    /**
     * The when is exhaustive, so a new DeviceKind entry needs a branch here before the code
     * compiles.
     */
    private fun toPlatform(kind: DeviceKind): DevicePlatform = when (kind) {
        DeviceKind.ANDROID -> DevicePlatform.ANDROID
        DeviceKind.IOS -> DevicePlatform.IOS
    }
}
