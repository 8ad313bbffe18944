/*
 * Recognizes suite-policy flags one argument at a time and accumulates them in a CliSuitePolicy;
 * applyTo copies that policy into CliOptions, so it should follow the parseArg calls.
 */
package app.zephyr

internal class CliArgParser {
    private var policy = CliSuitePolicy()

    /**
     * Returns how many slots were consumed (1 for --fail-fast, 2 for --retries and its value), or
     * null when args[i] is not handled here.
     */
    fun parseArg(args: Array<String>, i: Int): Int? = when (args[i]) {
        "--fail-fast" -> { policy = policy.copy(failFast = true); 1 }
        "--retries" -> {
            // Setting retriesGiven makes withRetryPolicy keep this explicit count over a later
            // default.
            policy = policy.copy(retries = parseRetries(args, i, "--retries"), retriesGiven = true)
            2
        }
        else -> null
    }

    fun applyTo(options: CliOptions): CliOptions = options.copy(suite = policy)

    private fun parseRetries(args: Array<String>, i: Int, option: String): Int {
        val value = args.getOrNull(i + 1)?.toIntOrNull()
        if (value == null || value < 0) {
            throw CliArgumentException(
                "$option requires a non-negative integer (0 runs each item once).\n${RunArgsParser.usage()}",
            )
        }
        return value
    }
}
