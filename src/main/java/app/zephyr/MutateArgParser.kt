/*
 * Collects mutation settings from `--mutate` and the `--mutate-*` tuning flags into a single
 * MutationCliOptions kept in `config`, which stays null until one of these flags is seen. Each
 * tuning flag is looked up in a table of handlers. A handler checks its value first and returns a
 * function that copies the current settings with one field changed. Any tuning flag on its own
 * creates the settings from defaults, so it switches mutation on just as `--mutate` does. Bad
 * values throw CliArgumentException with the usage text appended.
 */
package app.zephyr

class MutateArgParser {
    var config: MutationCliOptions? = null
        private set

    /**
     * A handler is applied to the raw value as soon as the flag is seen, so a bad value fails
     * before `config` is touched.
     */
    private val optionHandlers: Map<String, (String) -> (MutationCliOptions) -> MutationCliOptions> = mapOf(
        "--mutate-max" to ::maxOption,
        "--mutate-budget" to ::budgetOption,
        "--mutate-units" to ::unitsOption,
        "--mutate-split" to ::splitOption,
        "--mutate-ignore" to ::ignoreOption,
        "--mutate-min-score" to ::minScoreOption,
    )

    /** Parses `--mutate` and its `--mutate-*` tuning flags; null when [args][index] isn't one of them. */
    fun parseOption(args: Array<String>, index: Int): Int? {
        val arg = args[index]
        if (arg == "--mutate") {
            config = configOrDefault()
            return 1
        }
        val handler = optionHandlers[arg] ?: return null
        // The value must exist and must not start with "-": "--mutate-max --mutate" fails as a
        // missing value, and so does a negative number such as "-5".
        val value = args.getOrNull(index + 1)?.takeUnless { it.startsWith("-") }
            ?: fail("Missing value for $arg.")
        // Repeating a flag overwrites the earlier value; the first flag seen starts from default
        // settings.
        config = handler(value)(configOrDefault())
        return 2
    }

    private fun configOrDefault(): MutationCliOptions = config ?: MutationCliOptions()

    private fun maxOption(value: String): (MutationCliOptions) -> MutationCliOptions {
        val max = parsePositiveInt(value, "--mutate-max")
        return { it.copy(maxMutants = max) }
    }

    private fun budgetOption(value: String): (MutationCliOptions) -> MutationCliOptions {
        val budgetMs = MutationCliOptions.parseBudgetMs(value)
            ?: fail("--mutate-budget takes a duration like 30m, 90s or 1h.")
        return { it.copy(budgetMs = budgetMs) }
    }

    private fun unitsOption(value: String): (MutationCliOptions) -> MutationCliOptions {
        val units = parseUnits(value)
        return { it.copy(breakUnits = units) }
    }

    private fun splitOption(value: String): (MutationCliOptions) -> MutationCliOptions {
        val split = MutationSplit.fromLabel(value) ?: fail("--mutate-split takes split or each.")
        return { it.copy(split = split) }
    }

    private fun ignoreOption(value: String): (MutationCliOptions) -> MutationCliOptions =
        { it.copy(ignoreFile = value) }

    private fun minScoreOption(value: String): (MutationCliOptions) -> MutationCliOptions {
        // Both ends are allowed, so 0 and 100 pass and 101 fails.
        val minScore = value.toIntOrNull()
            ?.takeIf { it in 0..100 }
            ?: fail("--mutate-min-score takes a percentage from 0 to 100.")
        return { it.copy(minScore = minScore) }
    }

    private fun parseUnits(value: String): Set<String> {
        // Blank entries are dropped and duplicates merge: "a, b,,a" becomes {a, b}, while ", ,"
        // fails below.
        val units = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (units.isEmpty()) fail("--mutate-units takes unit names separated by commas.")
        return units
    }

    private fun parsePositiveInt(value: String, option: String): Int =
        value.toIntOrNull()?.takeIf { it > 0 } ?: fail("$option requires a positive integer.")

    private fun fail(message: String): Nothing =
        throw CliArgumentException("$message\n${RunArgsParser.usage()}")
}
