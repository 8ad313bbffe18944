package app.zephyr

class ZephyrArgParser {

    /**
     * Stays null until a Zephyr flag is seen, so applyTo returns cli unchanged when none was
     * given.
     */
    var options: ZephyrCliOptions? = null
        private set

    /**
     * Tries to consume the Zephyr flag at [i]. Returns how many tokens it used (its name plus its
     * value, if any), or `null` when the flag is not a Zephyr flag.
     */
    fun parseFlag(args: Array<String>, i: Int): Int? {
        val current = options ?: ZephyrCliOptions()
        // Each --zephyr-cycle adds to the list rather than replacing it. A blank
        // --zephyr-cycle-name becomes null.
        val (used, updated) = when (val arg = args[i]) {
            "--zephyr" -> 1 to current.copy(report = true)
            "--zephyr-dry-run" -> 1 to current.copy(dryRun = true)
            "--zephyr-strict" -> 1 to current.copy(strict = true)
            "--zephyr-cycle-name" -> 2 to current.copy(cycleName = requireValue(args, i, arg).ifBlank { null })
            "--zephyr-cycle" -> 2 to current.copy(cycles = current.cycles + requireValue(args, i, arg))
            else -> return null
        }
        // Only assigned when the flag matched; other flags leave options untouched.
        options = updated
        return used
    }

    /**
     * Checks the combinations that make no sense and folds the options into [cli].
     *
     * * `--mutate` runs a strength check, which has no test results.
     * * Without `--zephyr` the other Zephyr flags would do nothing.
     * * Results are read from the run artifacts, so the report needs `--artifact-root`.
     */
    fun applyTo(cli: CliOptions): CliOptions {
        val zephyr = options ?: return cli
        // Rejects malformed --zephyr-cycle values before anything else.
        zephyr.toCycleOverride()
        if (!zephyr.report)
            fail("--zephyr-cycle, --zephyr-cycle-name, --zephyr-dry-run and --zephyr-strict need --zephyr.")
        if (cli.artifactRoot.isNullOrBlank())
            fail("--zephyr needs --artifact-root: results are read from run.json there.")
        if (cli.mutation != null)
            fail("--zephyr can't be combined with --mutate: a strength check has no test results.")
        return cli.copy(zephyr = zephyr)
    }

    private fun requireValue(args: Array<String>, i: Int, flag: String): String {
        val value = args.getOrNull(i + 1)
        // A value starting with "-" is taken as the next flag, so no value may begin with a dash.
        // A flag given last, with no value, also fails.
        if (value == null || value.startsWith("-")) fail("Missing value for $flag.")
        return value
    }

    private fun fail(message: String): Nothing =
        throw CliArgumentException("$message\n${RunArgsParser.usage()}")
}
