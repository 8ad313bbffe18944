/*
 * Consumes device-related CLI flags one position at a time, storing the --device value, the
 * --devices list and one shard request. toTargeting passes whatever has been stored to
 * DevicePlanner.planRun.
 */
package app.zephyr

internal class DeviceTargetingParser {
    private var deviceSerial: String? = null
    private var deviceSerials: List<String> = emptyList()
    private var shardMode: CliShardRequest? = null

    fun hasShardMode(): Boolean = shardMode != null

    /**
     * Returns how many arguments were consumed (1 or 2), or null for a flag this parser doesn't
     * handle. A repeated --device or --devices overwrites the earlier value.
     */
    fun parseOption(args: Array<String>, index: Int): Int? =
        when (val option = args[index]) {
            "--device" -> {
                deviceSerial = requireValue(args, index, option)
                2
            }

            "--devices" -> {
                deviceSerials = DevicePlanner.parseDevices(requireValue(args, index, option))
                2
            }

            "--shard-all",
            "--shard-split",
            -> {
                if (shardMode != null) {
                    throw usageError("$option cannot be combined with another shard option.")
                }
                val shardCount = parseShardCount(args, index, option)
                shardMode =
                    CliShardRequest(
                        type = if (option == "--shard-split") RunScope.SPLIT else RunScope.ALL,
                        count = shardCount,
                    )
                // The count is optional: "--shard-all 3" consumes 2 arguments, while
                // "--shard-split --device x" leaves the count null and consumes 1.
                if (shardCount == null) 1 else 2
            }

            else -> null
        }

    fun toTargeting(platform: Platform): CliDeviceTargeting =
        DevicePlanner.planRun(
            singleDevice = deviceSerial,
            devices = deviceSerials,
            shardRequest = shardMode,
            platform = platform,
        )

    private fun requireValue(
        args: Array<String>,
        index: Int,
        option: String,
    ): String {
        val next = args.getOrNull(index + 1)
        // A value starting with a dash is taken as the next flag, so values can't begin with "-".
        if (next == null || next.startsWith("-")) {
            throw usageError("Missing value for $option.")
        }
        return next
    }

    private fun parseShardCount(
        args: Array<String>,
        index: Int,
        option: String,
    ): Int? {
        // A missing or dash-prefixed next argument means no count; anything else must parse as an
        // integer above zero, so "0" or "abc" throws.
        val next = args.getOrNull(index + 1) ?: return null
        if (next.startsWith("-")) return null
        return next
            .toIntOrNull()
            ?.takeIf { it > 0 }
            ?: throw usageError("$option requires a positive integer.")
    }

    /**
     * Appends the full usage text after a newline.
     */
    private fun usageError(message: String): CliArgumentException = CliArgumentException("$message\n${RunArgsParser.usage()}")
}
