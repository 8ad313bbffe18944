/*
 * Turns parsed CLI options into ArtifactInfo targets. resolveTargets picks a branch: an explicit
 * serial list, one default device per platform, physical iOS, or a single platform with optional
 * sharding. The private helpers query AdbClient and SimctlClient, check that requested devices are
 * online, and set the emulator, simulator and external flags. devicesForPlatforms is a separate
 * listing that returns PlatformDevice pairs.
 */
package app.zephyr

import ge.devtool.app.model.DevicePlatform

/**
 * Resolves which devices a CLI run targets, honoring `--device SERIAL`, `--devices a,b`, shard modes and
 * single/multi-platform selection.
 */
internal class DeviceTargetResolver(
    private val androidDevices: AdbClient,
    private val iosDevices: SimctlClient,
) {
    /**
     * Branch order matters: an explicit --devices list wins over multi-platform defaults, and
     * physical iOS is checked before the generic single-platform path.
     */
    fun resolveTargets(options: CliOptions, deviceBookkeepingOnly: Boolean): List<ArtifactInfo> = when {
        options.deviceSerials.isNotEmpty() -> {
            // This is the same shard guard as in resolveSerials, so a serial list plus a shard
            // mode only passes when deviceBookkeepingOnly is true.
            if (options.shardMode != null && !deviceBookkeepingOnly) {
                throw IllegalArgumentException("Shard options require a directory or regression bundle input.")
            }
            resolveOnlineTargets(options)
        }
        // Builds one target per platform kind from that platform's default device; a single
        // platform without a device aborts the whole run.
        options.platform.isMultiTarget ->
            options.platform.targets.map { kind ->
                val target = toPlatform(kind)
                val serial = defaultSerial(target)
                    ?: throw IllegalStateException(noDeviceMessage(target))
                toTarget(serial, kind)
            }
        options.isPhysicalIos -> buildTargets(resolveSerials(options, deviceBookkeepingOnly))
        else -> {
            val kind = options.platform.singleTarget
            resolveSerials(options, deviceBookkeepingOnly).map { toTarget(it, kind) }
        }
    }

    /**
     * UDIDs of booted simulators are marked simulator and everything else is marked external. With
     * booted {A}, the serials [A, B] give A as a simulator and B as external.
     */
    private fun buildTargets(serials: List<String>): List<ArtifactInfo> {
        val simulatorUdids = iosDevices.bootedSimulators().map { it.udid }.toSet()
        return serials.map { udid ->
            val isSimulator = simulatorUdids.contains(udid)
            ArtifactInfo(
                id = udid,
                kind = DeviceKind.IOS,
                serial = udid,
                udid = udid,
                emulator = false,
                simulator = isSimulator,
                external = !isSimulator,
            )
        }
    }

    /**
     * Lists the connected Android devices and booted iOS simulators for the requested platforms.
     */
    fun devicesForPlatforms(platforms: Set<DevicePlatform>): List<PlatformDevice> =
        platforms.sorted().flatMap { platform ->
            when (platform) {
                DevicePlatform.ANDROID -> androidDevices.deviceSerials().map { PlatformDevice(it, platform) }
                DevicePlatform.IOS -> iosDevices.bootedSimulators().map { PlatformDevice(it.udid, platform) }
            }
        }

    /**
     * Physical iOS UDIDs skip the online check; every other serial must be online on one of the
     * selected platforms.
     */
    private fun resolveOnlineTargets(options: CliOptions): List<ArtifactInfo> {
        if (options.isPhysicalIos) return buildTargets(options.deviceSerials)
        // LinkedHashMap keeps the target order, so a serial that is online on two platforms is
        // assigned to the first one listed.
        val onlineSerialsByKind = LinkedHashMap<DeviceKind, Set<String>>()
        for (kind in options.platform.targets) onlineSerialsByKind[kind] = listSerials(toPlatform(kind)).toSet()
        val missing = options.deviceSerials.filter { serial -> onlineSerialsByKind.values.none { serial in it } }
        if (missing.isNotEmpty()) {
            val online = onlineSerialsByKind.values.flatten().joinToString().ifEmpty { "none" }
            throw IllegalArgumentException(
                "Device(s) not online: ${missing.joinToString()}. Online ${options.platform.cliName} device(s): $online.",
            )
        }
        return options.deviceSerials.map { serial ->
            val kind = onlineSerialsByKind.entries.first { serial in it.value }.key
            toTarget(serial, kind)
        }
    }

    /**
     * Without shard mode this yields one serial: the explicit --device value, else the platform
     * default, else an error. With shard mode it keeps the first count devices, so count 2 over
     * [a, b, c] gives [a, b], and count 4 over three devices throws.
     */
    private fun resolveSerials(options: CliOptions, deviceBookkeepingOnly: Boolean): List<String> {
        val shardMode = options.shardMode
        if (shardMode == null) return listOf(options.deviceSerial ?: defaultSerial(options.platform) ?: throw IllegalStateException(noDeviceMessage(options.platform)))
        if (!deviceBookkeepingOnly) throw IllegalArgumentException("Shard options require a directory or regression bundle input.")
        val serials = listSerials(options.platform)
        if (serials.size < shardMode.count) {
            throw IllegalArgumentException(
                "Shard mode requested ${shardMode.count} device(s), but only ${serials.size} available ${options.platform.cliName} device(s) are available.",
            )
        }
        return serials.take(shardMode.count)
    }

    /**
     * BOTH has no single default device and raises IllegalStateException; the multi-target branch
     * avoids it by mapping each DeviceKind through toPlatform.
     */
    private fun defaultSerial(platform: Platform): String? = when (platform) {
        Platform.ANDROID -> androidDevices.defaultSerial()
        Platform.IOS -> iosDevices.defaultUdid()
        Platform.BOTH -> error("Use per-platform discovery for --platform both")
    }

    private fun listSerials(platform: Platform): List<String> = when (platform) {
        Platform.ANDROID -> androidDevices.deviceSerials()
        // The iOS listing covers booted simulators only, so physical iOS devices never appear
        // here.
        Platform.IOS -> iosDevices.bootedSimulators().map { it.udid }
        Platform.BOTH -> error("Use per-platform discovery for --platform both")
    }

    private fun noDeviceMessage(platform: Platform): String = when (platform) {
        Platform.ANDROID -> "No connected Android devices found. Connect a device or pass --device SERIAL."
        Platform.IOS -> "No booted iOS simulators found. Boot a simulator or pass --device UDID."
        Platform.BOTH -> "No connected Android device and/or booted iOS simulator found."
    }

    private fun toPlatform(kind: DeviceKind): Platform = when (kind) {
        DeviceKind.ANDROID -> Platform.ANDROID
        DeviceKind.IOS -> Platform.IOS
    }

    /**
     * The serial doubles as id and udid. Android serials starting with "emulator-" (for example
     * emulator-5554) are flagged as emulators, and every iOS target built here is marked
     * simulator.
     */
    private fun toTarget(serial: String, kind: DeviceKind): ArtifactInfo = ArtifactInfo(
        id = serial,
        kind = kind,
        serial = serial,
        udid = serial,
        emulator = kind == DeviceKind.ANDROID && serial.startsWith("emulator-"),
        simulator = kind == DeviceKind.IOS,
    )
}
