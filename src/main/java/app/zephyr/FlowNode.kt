package app.zephyr

import ge.devtool.app.model.MockSelection
import kotlinx.serialization.Serializable

/**
 * One run: a single scenario ([meta]), a chain ([artifact]) or one loose flow file, plus the mock
 * picks ([refs]) of that run. Regression bundles store these as JSON (bundle.json `runs`).
 */
@Serializable
data class FlowNode(
    val platform: FlowPlatform = FlowPlatform.defaultPlatform,
    val id: String,
    val name: String,
    val kind: RunKind? = null,
    val meta: FlowMeta? = null,
    val artifact: ArtifactSpec? = null,
    val refs: List<MockSelection> = emptyList(),
) {
    /** The run's flow units in order: the scenario's steps, then the chain's events, depth first. */
    val units: List<FlowSource>
        get() = meta?.units.orEmpty() + artifact?.units.orEmpty()

    /** The mock groups the run picks. */
    val targets: Set<String>
        get() = MockSelection.groups(refs).toSet()
}
