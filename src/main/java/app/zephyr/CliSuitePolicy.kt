package app.zephyr

/** Suite-wide policy parsed from the CLI. ([retries] counts the extra
 * attempts beyond the first one.)*/
data class CliSuitePolicy(
    val failFast: Boolean = false,
    private val retries: Int = 0,
    private val retriesGiven: Boolean = false,
    val reportItems: Boolean = false,
) {
    /**
     * Total attempts, e.g. retries = 2 gives 3 runs.
     */
    val attemptCount get() = 1 + retries
    val isRetryingOrFailFast: Boolean get() = failFast || retries > 0

    /** Take [retries] unless an explicit --retries flag was given;
     * [failFast] is combined with the existing flag. */
    fun withRetryPolicy(retries: Int, failFast: Boolean): CliSuitePolicy = copy(
        failFast = this.failFast || failFast,
        retries = if (retriesGiven) this.retries else retries,
    )
}
