package app.zephyr

import ge.devtool.app.storage.SecretRedaction

/**
 * Parsed CLI configuration for a run. Holds every option (driver modes, mock
 * scope, profiles, watchers, …) for the run.
 *
 * @property flowPath path to the flow being executed
 * @property deviceSerial requested device identifier
 * @property deviceSerials requested device identifiers
 * @property runId run identifier
 * @property artifactRoot root directory for run artifacts
 * @property shardMode shard mode, or null to leave sharding disabled
 * @property envVars `key=value` environment variables for the run
 * @property timeoutMs run timeout in milliseconds
 * @property watchers optional watchers for the run
 * @property zephyr nested Zephyr options
 * @property mockScope factory producing a [SessionFactory] for the given device serial
 */
data class CliOptions(
    val flowPath: String,
    val deviceSerial: String? = null,
    val deviceSerials: List<String> = emptyList(),
    val runId: String = RunIds.create(),
    val artifactRoot: String? = null,
    val shardMode: CliShardMode? = null,
    val envVars: Map<String, String> = emptyMap(),
    val timeoutMs: Long? = null,
    val filterTag: String? = null,
    val platform: Platform = Platform.ANDROID,
    val timing: Boolean = false,
    val appId: String? = null,
    val isPhysicalIos: Boolean = false,
    val iosDriverMode: IosDriverMode = IosDriverMode.WDA,
    val androidDriverMode: AndroidDriverMode = AndroidDriverMode.UIAUTOMATOR_SHELL,
    val androidAutoFallback: Boolean = true,
    val iosAutoFallback: Boolean = true,
    val waitTimeoutMs: Long? = null,
    val withMocks: Boolean = false,
    val noMocks: Boolean = false,
    val pretty: Boolean = false,
    val profile: String? = null,
    val preset: String? = null,
    val suiteName: String? = null,
    val scenario: String? = null,
    val coverage: Boolean = false,
    val mutation: MutationCliOptions? = null,
    val suite: CliSuitePolicy = CliSuitePolicy(),
    val runs: List<FlowNode>? = null,
    val hostFilesRoot: String? = null,
    val isCancelled: () -> Boolean = { false },
    val watchers: CliWatchers? = null,
    val zephyr: ZephyrCliOptions? = null,
    val mockScope: ((serial: String) -> SessionFactory)? = null,
) {
    // Pretty output goes to stdout, everything else to stderr.
    fun printRedacted(
        text: String,
    ) {
        // Redaction runs once, before the stream is chosen, so neither stdout nor stderr ever
        // receives the raw text. Any new output branch should print only the redacted value, not
        // the original argument.
        val safe = SecretRedaction.redact(text)
        // Both branches print the same redacted string; only the destination changes with the
        // pretty flag. Empty text still prints an empty line.
        if (pretty) println(safe) else System.err.println(safe)
    }
}
