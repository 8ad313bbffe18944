/*
 * Holds the CLI's chosen device serial, serial list and shard mode.
 */
package app.zephyr

data class CliDeviceTargeting(
    val deviceSerial: String?,
    val deviceSerials: List<String>,
    val shardMode: CliShardMode?,
)
