package app.zephyr

import java.io.File

/**
 * Parses individual CLI flag arguments and assembles [CliOptions].
 *
 * `parseOption` returns the number of array slots consumed so the caller can
 * advance past bundled values, or null when no parser recognises the flag.
 */
internal class CliOptionParser {
    val targetingParser = DeviceTargetingParser()
    private val suiteParser = CliArgParser()
    private val mutateParser = MutateArgParser()
    private val reportParser = ZephyrArgParser()

    /** Parses the flag at [index], delegating to the per-domain parsers. */
    fun parseOption(args: Array<String>, index: Int): Int? =
        targetingParser.parseOption(args, index)
            ?: suiteParser.parseArg(args, index)
            ?: mutateParser.parseOption(args, index)
            ?: reportParser.parseFlag(args, index)

    fun finish(options: CliOptions): CliOptions {
        val withMutation = applyMutateConfig(options)
        return reportParser.applyTo(withMutation)
    }

    private fun applyMutateConfig(options: CliOptions): CliOptions {
        // When no mutate flag was seen, the options go to the suite parser without a mutation
        // block.
        val mutation = mutateParser.config?.withIgnoreFile(File(options.flowPath)) ?: return suiteParser.applyTo(options)
        // Only keep the shard mode when it was given explicitly on the command line.
        val shardMode = options.shardMode.takeIf { targetingParser.hasShardMode() }
        // Dropping a shard mode that wasn't given explicitly keeps the validator from rejecting
        // --mutate with shard options because of a defaulted value.
        return suiteParser.applyTo(options.copy(mutation = mutation, shardMode = shardMode))
    }

}
