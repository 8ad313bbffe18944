/*
 * Turns a FlowRequest into a FlowSuite. Flows are optionally filtered by header tag, each
 * remaining flow is compiled once per requested platform, and the requested devices become
 * numbered sessions. compile parses the commands with FlowCommandParser and the header with
 * FlowHeaderParser. It takes the app id from the request first, then the header, then the first
 * launchApp command. Parse errors propagate out of build.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eFlowInput
import ge.devtool.app.e2e.engine.FlowCommandParser
import java.util.Locale

/** Compiles flow inputs into a per-platform suite. */
class StepSource {
    /**
     * One device session per requested device (in the order given) and one built flow per flow and
     * requested platform. A flow that doesn't parse fails the build (IllegalArgumentException
     * naming the flow and line). With a filter tag only the flows whose header lists the tag are
     * built.
     */
    fun build(request: FlowRequest): FlowSuite {
        // Without a filter tag every flow is kept; with one, each flow's header is parsed here and
        // again in compile.
        val flows = request.filterTag?.let { tag ->
            request.flows.filter { flow -> tag in FlowHeaderParser.parse(flow.source).tags }
        } ?: request.flows
        // Results are ordered by flow, then platform, e.g. flows a and b on android and ios give
        // a-android, a-ios, b-android, b-ios.
        val results = flows.flatMap { flow -> request.platform.map { kind -> compile(flow, kind, request.appId) } }
        return FlowSuite(
            runId = request.runId,
            mode = request.mode,
            items = itemsOf(request),
            results = results,
        )
    }

    /** Builds [flow] for [kind]; the app id is [appId], else the header's, else the first launchApp's. */
    fun compile(flow: E2eFlowInput, kind: DeviceKind, appId: String?): FlowResult {
        val commands = FlowCommandParser().parse(flow)
        val header = FlowHeaderParser.parse(flow.source)
        return FlowResult(
            id = flow.flowId,
            name = flow.flowName,
            kind = kind,
            source = FlowSource(flow.flowId, flow.flowName, flow.source, path = flow.sourcePath ?: flow.flowId),
            commands = commands,
            appId = appId ?: header.appId ?: commands.firstNotNullOfOrNull { (it as? LaunchAppCommand)?.appId },
            appIdOverride = appId,
            label = header.title?.trim()?.ifBlank { null },
            origin = flow.sourcePath,
        )
    }

    /**
     * Sessions are numbered per platform ("android-1", "android-2", …) and named after their
     * device; with several devices of one platform each carries its slice ("1/2").
     */
    private fun itemsOf(request: FlowRequest): List<FlowItem> =
        request.devices.groupBy { it.kind }.flatMap { (kind, devices) ->
            val label = kind.name.lowercase(Locale.ROOT)
            // Numbering restarts per platform and follows request order within it, e.g. two
            // android devices and one ios give android-1 (1/2), android-2 (2/2) and ios-1 with no
            // slice.
            devices.mapIndexed { i, device ->
                val named = device.copy(name = device.name ?: device.serial)
                FlowItem(
                    id = "$label-${i + 1}",
                    name = "$label ${named.name}",
                    kind = kind,
                    device = named,
                    slicePath = if (devices.size > 1) "${i + 1}/${devices.size}" else null,
                )
            }
        }
}
