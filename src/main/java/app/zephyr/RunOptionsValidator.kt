/*
 * Cross-checks a fully parsed CliOptions and throws CliArgumentException, with the usage text, at
 * the first contradiction it finds; if every check passes it returns normally. Device checks run
 * first, then mutation and mock checks, then preset and scenario checks. When several rules are
 * broken, only the first failing check's message is reported. The checks only read the options and
 * never change them.
 */
package app.zephyr

import java.io.File

/** Cross-checks parsed run options and fails on contradictory combinations. */
internal object RunOptionsValidator {
    fun validate(options: CliOptions) {
        validateDevices(options)
        validateMutate(options)
        validatePreset(options)
    }

    private fun validatePreset(options: CliOptions) {
        // With no preset these checks are skipped, but a blank preset name fails.
        options.preset?.let { preset ->
            if (preset.isBlank()) fail("--preset requires a preset name.")
            // A preset names the devices: an explicit device
            // selection on top is ambiguous, so any device flag is a contradiction.
            if (options.deviceSerial != null || options.deviceSerials.isNotEmpty() || options.shardMode != null) {
                fail("--preset sets the devices: it can't be combined with --device, --devices, --shard-split or --shard-all.")
            }
            if (options.mutation != null) {
                fail("--preset can't be combined with --mutate: name the check's devices with --devices or --platform both.")
            }
            if (options.scenario != null) {
                fail("--preset runs a suite: it can't be combined with --scenario.")
            }
        }
        // A scenario name is checked even when no preset is given.
        options.scenario?.let { name ->
            if (name.isBlank()) fail("--scenario requires a scenario or chain name.")
        }
    }

    private fun validateDevices(options: CliOptions) {
        // A blank `--device` does not count as a device here, yet the checks below test
        // `deviceSerial != null`, so a blank serial still conflicts with shard options and
        // `--platform both`.
        val hasAnyDevice = !options.deviceSerial.isNullOrBlank() || options.deviceSerials.isNotEmpty()
        if (options.deviceSerial != null && options.shardMode != null) {
            fail("--device cannot be combined with shard options.")
        }
        if (options.platform.isMultiTarget && options.deviceSerial != null) {
            fail("--device cannot be combined with --platform both. Run per-platform commands for explicit device targeting.")
        }
        // Sharding across both platforms is allowed only when `--devices` lists the devices.
        if (options.platform.isMultiTarget && options.shardMode != null && options.deviceSerials.isEmpty()) {
            fail("Shard options with --platform both need --devices naming each device.")
        }
        if (options.isPhysicalIos && options.platform != Platform.IOS) {
            fail("--ios-physical requires --platform ios.")
        }
        if (options.isPhysicalIos && !hasAnyDevice) {
            fail("--ios-physical requires --device <UDID> or --devices.")
        }
    }

    private fun validateMutate(options: CliOptions) {
        if (options.mutation != null && options.shardMode != null) {
            fail("--mutate shares breaks between devices itself (--mutate-split): it can't be combined with shard options.")
        }
        if (options.mutation != null && options.coverage) {
            fail("--coverage can't be combined with --mutate: a check's report has its own coverage view.")
        }
        if (options.mutation != null && options.suite.isRetryingOrFailFast) {
            fail("--fail-fast and --retries can't be combined with --mutate: a strength check expects failures and runs every break once.")
        }
        if (options.withMocks && options.noMocks) {
            fail("--with-mocks and --no-mocks can't be combined.")
        }
        // The input must end in ".zip" (case ignored, so "run.ZIP" passes) or be a folder that
        // ProjectRunResolver accepts as a project.
        if (options.withMocks &&
            !options.flowPath.endsWith(".zip", ignoreCase = true) &&
            !ProjectRunResolver.isProject(File(options.flowPath))
        ) {
            fail("--with-mocks requires a project folder or a regression bundle (.zip) as input.")
        }
    }

    private fun fail(message: String): Nothing {
        throw CliArgumentException("$message\n${RunArgsParser.usage()}")
    }
}
