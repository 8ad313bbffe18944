/*
 * Turns the --devices text into a checked list of serials, then decides from that list, a single
 * --device, an optional shard request and the platform which device or devices a run targets and
 * how its runs are spread over them. parseDevices only checks the text. planRun combines its
 * output with the other targeting options and throws CliArgumentException, with the usage text
 * appended, for any conflicting combination.
 */
package app.zephyr

object DevicePlanner {
    fun parseDevices(value: String): List<String> {
        // Splitting on commas and dropping blank pieces makes "a,,b" and "a, b" both yield [a, b];
        // a value made only of commas or spaces yields an empty list and is rejected next.
        val serials = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (serials.isEmpty()) {
            throw CliArgumentException("--devices takes device serials or UDIDs separated by commas.\n${RunArgsParser.usage()}")
        }
        // Counts each serial and keeps those seen more than once, so "a,b,a" gives {a} and the
        // message names only a.
        val duplicates = serials.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        if (duplicates.isNotEmpty()) {
            throw CliArgumentException("--devices lists ${duplicates.joinToString()} more than once.\n${RunArgsParser.usage()}")
        }
        return serials
    }

    fun planRun(
        singleDevice: String?,
        devices: List<String>,
        shardRequest: CliShardRequest?,
        platform: Platform,
    ): CliDeviceTargeting {
        if (devices.isEmpty()) {
            // Without --devices, a shard request needs its own count; the count!! below depends on
            // this check having rejected a null count.
            if (shardRequest != null && shardRequest.count == null) {
                throw CliArgumentException("--shard-split / --shard-all need a device count, or --devices.\n${RunArgsParser.usage()}")
            }
            return CliDeviceTargeting(
                deviceSerial = singleDevice,
                deviceSerials = emptyList(),
                shardMode = shardRequest?.let { CliShardMode(it.type, it.count!!) },
            )
        }
        if (singleDevice != null) {
            throw CliArgumentException("--device cannot be combined with --devices.\n${RunArgsParser.usage()}")
        }
        // An explicit count must equal the list size, so two devices with count 3 are rejected;
        // when the count is left out, it is taken from the list.
        if (shardRequest != null && shardRequest.count != null && shardRequest.count != devices.size) {
            throw CliArgumentException("The shard count (${shardRequest.count}) doesn't match the ${devices.size} device(s) in --devices; leave the count out.\n${RunArgsParser.usage()}")
        }
        // One listed device with no shard request, on a platform that isn't multi-target, is
        // treated like --device: one serial and no shard mode.
        if (shardRequest == null && devices.size == 1 && !platform.isMultiTarget) {
            return CliDeviceTargeting(
                deviceSerial = devices.single(),
                deviceSerials = emptyList(),
                shardMode = null,
            )
        }
        // Every other list is sharded, SPLIT unless a shard type was given, with the count equal
        // to the number of listed devices.
        val type: RunScope = shardRequest?.type ?: RunScope.SPLIT
        return CliDeviceTargeting(
            deviceSerial = null,
            deviceSerials = devices,
            shardMode = CliShardMode(type = type, count = devices.size),
        )
    }
}
