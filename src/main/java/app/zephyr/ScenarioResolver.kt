/*
 * Turns watcher flows into parsed scenarios for a device and wraps them in a step context. resolve
 * takes the flow's own watchers or falls back to those in the CLI options. buildOutcome resolves
 * each watcher through a cache keyed by source id and device. runFlow builds the steps with the
 * runner and parses them; build or parse failures go to onWarning and yield null, which is cached
 * too.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowInput
import java.util.concurrent.ConcurrentHashMap

internal class ScenarioResolver(private val projectName: String, private val runner: StepSource, private val context: CliOptions, private val onWarning: (String) -> Unit) {
    private val cache = ConcurrentHashMap<Pair<String, DeviceKind>, CachedResult>()

    /**
     * A flow's own watchers win and get a fresh Tally; only when it has none are the options'
     * watchers and their tally used, and with neither the result is null.
     */
    fun resolve(meta: FlowMeta, device: DeviceKind): StepContext? =
        if (meta.watchers.isNotEmpty()) buildOutcome(meta.watchers, device, Tally()) else context.watchers?.let { buildOutcome(it.watchers, device, it.tally) }

    private fun buildOutcome(watchers: List<Watcher>, device: DeviceKind, tally: Tally): StepContext? {
        // Copying the label per watcher leaves the shared cached scenario unchanged; watchers that
        // fail to resolve are dropped.
        val resolved = watchers.mapNotNull { watcher -> resolveCached(watcher.source, device)?.copy(label = watcher.label) }
        // An empty result gives null rather than an empty context.
        return if (resolved.isEmpty()) null else StepContext(resolved, tally)
    }

    // Results, including failed ones, are cached per flow and device.
    private fun resolveCached(source: FlowSource, device: DeviceKind): ResolvedScenario? =
        cache.computeIfAbsent(source.id to device) { CachedResult(runFlow(source, device)) }.value

    private fun runFlow(source: FlowSource, device: DeviceKind): ResolvedScenario? {
        val steps = try {
            val envelope = runner.build(
                FlowRequest(
                    projectName,
                    listOf(E2eFlowInput(source.id, source.name, source.content)),
                    FlowOptions.DEFAULT,
                    listOf(device),
                    env = context.envVars,
                    resourcesRoot = context.artifactRoot
                )
            )
            // If no result matches the requested device, this returns null without a warning.
            envelope.results.firstOrNull { it.kind == device }?.commands ?: return null
        } catch (e: IllegalArgumentException) {
            return warnUnused(source, "doesn't parse: ${e.message}")
        } catch (e: IllegalStateException) {
            return warnUnused(source, "doesn't parse: ${e.message}")
        }
        // The resolved scenario is named by the source alias, or by its id when there is no alias.
        return when (val parsed = ScenarioParseResult.parse(source.id, source.name, steps)) {
            is ScenarioParseResult.Parsed -> parsed.scenario.copy(name = source.alias ?: source.id)
            is ScenarioParseResult.Rejected -> warnUnused(source, parsed.reason)
        }
    }

    private fun warnUnused(source: FlowSource, reason: String): ResolvedScenario? {
        onWarning("[watcher] \"${source.name}\" isn't used: $reason")
        return null
    }

    /**
     * The wrapper lets a null outcome be cached, since ConcurrentHashMap rejects null values.
     */
    private class CachedResult(val value: ResolvedScenario?)
}
