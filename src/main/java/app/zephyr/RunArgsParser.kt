/*
 * Parses the arguments of the run command into CliOptions. parse checks the command word and takes
 * an optional positional target. It then walks the remaining arguments with an index that each
 * known option moves on by one for a flag or by two for an option with a value, and it hands
 * anything else to a CliOptionParser that reports how many arguments it consumed. After the loop
 * the shared parser's targeting is resolved for the chosen platform, CliOptions is assembled,
 * passed through shared.finish and then checked by RunOptionsValidator.validate. Every error and
 * every help request is thrown as a CliArgumentException carrying the usage text.
 */
package app.zephyr

import java.util.Locale

/**
 * Holds no state apart from the constant alias set; each parse call builds its own locals and its
 * own shared parser, so calls don't affect each other.
 */
object RunArgsParser {
    /**
     * Returns options only when every argument was consumed and validation passed; otherwise it
     * throws CliArgumentException, and callers show its message.
     */
    fun parse(args: Array<String>): CliOptions {
        // Help goes through the exception path with only the usage text, so an empty argument
        // list, -h, --help and help all print usage with no error line in front.
        if (args.isEmpty() || args[0] in setOf("-h", "--help", "help")) {
            throw CliArgumentException(usage())
        }
        // Only run is accepted here; any other first word, including the other commands listed in
        // usage, gets an Unknown command error.
        if (args[0] != "run") {
            throw CliArgumentException("Unknown command: ${args[0]}\n${usage()}")
        }

        // The second argument is the target only when it doesn't start with '-': ["run",
        // "--pretty"] has no target, so target becomes "." and options start at index 1, while
        // ["run", "flows", "--pretty"] targets "flows" and options start at 2.
        val hasExplicitTarget = args.size >= 2 && !args[1].startsWith("-")
        val explicitTarget = args.getOrNull(1)?.takeUnless { it.startsWith("-") }
        val target = explicitTarget ?: "."
        // This one parser instance collects every option it consumes in the loop, and it is read
        // again after the loop for targeting and in finish.
        val shared = CliOptionParser()
        // A run id is created up front and replaced when --run-id is given.
        var runId = RunIds.create()
        var artifactRoot: String? = null
        // LinkedHashMap keeps --env entries in command-line order; a repeated key keeps its first
        // position but takes the last value.
        val env = LinkedHashMap<String, String>()
        var timeoutMillis: Long? = null
        var filterTag: String? = null
        // Defaults used when no option overrides them: Android, the WDA iOS driver, the
        // UIAutomator shell Android driver and both fallbacks on.
        var platform = Platform.ANDROID
        var deviceTiming = false
        var appId: String? = null
        var iosPhysicalDevice = false
        var iosDriverMode = IosDriverMode.WDA
        var androidDriverMode = AndroidDriverMode.UIAUTOMATOR_SHELL
        var androidCrossAppFallback = true
        var iosAutoFallback = true
        var waitTimeoutMs: Long? = null
        var withMocks = false
        var noMocks = false
        var pretty = false
        var profileName: String? = null
        var presetName: String? = null
        var suiteName: String? = null
        var scenarioName: String? = null
        var coverage = false
        var index = if (hasExplicitTarget) 2 else 1
        while (index < args.size) {
            // A value option given twice keeps its last value, while --env adds to the map on each
            // occurrence.
            when (args[index]) {
                "--platform" -> {
                    // The platform is only stored here; targeting is resolved after the loop, so
                    // --platform may come before or after the device options.
                    platform = Platform.parse(requireValue(args, index, "--platform"))
                    index += 2
                }
                "--ios-physical" -> {
                    iosPhysicalDevice = true
                    index += 1
                }
                "--ios-driver-mode" -> {
                    // Lowercasing with Locale.ROOT makes "WDA" and "wda" match whatever the
                    // default locale is; sdk and inapp are accepted as other spellings of
                    // in-app-sdk.
                    iosDriverMode = when (requireValue(args, index, "--ios-driver-mode").lowercase(Locale.ROOT)) {
                        "wda" -> IosDriverMode.WDA
                        "in-app-sdk", "sdk", "inapp" -> IosDriverMode.IN_APP_SDK
                        else -> throw CliArgumentException("--ios-driver-mode must be wda or in-app-sdk.\n${usage()}")
                    }
                    index += 2
                }
                "--android-driver-mode" -> {
                    androidDriverMode = parseAndroidDriverMode(requireValue(args, index, "--android-driver-mode"))
                    index += 2
                }
                "--android-cross-app-fallback" -> {
                    // parseOnOff accepts on, true and auto as on, and off and false as off,
                    // ignoring case; anything else fails with this option's name.
                    androidCrossAppFallback = parseOnOff(requireValue(args, index, "--android-cross-app-fallback"), "--android-cross-app-fallback")
                    index += 2
                }
                "--ios-auto-fallback" -> {
                    iosAutoFallback = parseOnOff(requireValue(args, index, "--ios-auto-fallback"), "--ios-auto-fallback")
                    index += 2
                }
                "--wait-timeout-ms" -> {
                    // toLongOrNull gives null for text that isn't a number and for numbers beyond
                    // the Long range; negative values never get this far because requireValue
                    // treats a leading '-' as a missing value.
                    val value = requireValue(args, index, "--wait-timeout-ms").toLongOrNull()
                    // Zero is rejected along with non-numbers, so "0" fails just as "abc" does.
                    if (value == null || value <= 0L) throw CliArgumentException("--wait-timeout-ms requires a positive number (milliseconds).\n${usage()}")
                    waitTimeoutMs = value
                    index += 2
                }
                "--run-id" -> {
                    runId = requireValue(args, index, "--run-id")
                    index += 2
                }
                "--artifact-root" -> {
                    artifactRoot = requireValue(args, index, "--artifact-root")
                    index += 2
                }
                "--env" -> {
                    val envValue = requireValue(args, index, "--env")
                    // The first '=' splits the pair, so "A=b=c" sets A to "b=c" and "A=" sets A to
                    // an empty string.
                    val eq = envValue.indexOf('=')
                    // eq is -1 with no '=' and 0 for an empty key such as "=x"; both are rejected.
                    if (eq <= 0) {
                        throw CliArgumentException("--env requires KEY=VALUE format.\n${usage()}")
                    }
                    env[envValue.substring(0, eq)] = envValue.substring(eq + 1)
                    index += 2
                }
                "--timeout" -> {
                    val parsed = requireValue(args, index, "--timeout").toLongOrNull()
                    // Same rule as --wait-timeout-ms: only values of 1 or more are accepted, and
                    // the value is milliseconds.
                    if (parsed == null || parsed <= 0) {
                        throw CliArgumentException("--timeout requires a positive number (milliseconds).\n${usage()}")
                    }
                    timeoutMillis = parsed
                    index += 2
                }
                "--filter-tag" -> {
                    val tagValue = requireValue(args, index, "--filter-tag")
                    // An empty string passes requireValue because it doesn't start with '-', so
                    // blank and whitespace-only tags are caught here.
                    if (tagValue.isBlank()) {
                        throw CliArgumentException("--filter-tag requires a non-empty tag.\n${usage()}")
                    }
                    filterTag = tagValue
                    index += 2
                }
                "--timing", "--timing-summary" -> {
                    deviceTiming = true
                    index += 1
                }
                "--app-id" -> {
                    val idValue = requireValue(args, index, "--app-id")
                    // Same blank check as --filter-tag; the id is stored as given, without
                    // trimming.
                    if (idValue.isBlank()) {
                        throw CliArgumentException("--app-id requires a non-empty bundle/package id.\n${usage()}")
                    }
                    appId = idValue
                    index += 2
                }
                "--with-mocks" -> {
                    // --with-mocks and --no-mocks are recorded independently, and parse doesn't
                    // reject giving both.
                    withMocks = true
                    index += 1
                }
                "--no-mocks" -> {
                    noMocks = true
                    index += 1
                }
                "--pretty" -> {
                    pretty = true
                    index += 1
                }
                "--profile" -> {
                    profileName = requireValue(args, index, "--profile")
                    index += 2
                }
                "--suite" -> {
                    suiteName = requireValue(args, index, "--suite")
                    index += 2
                }
                "--scenario" -> {
                    scenarioName = requireValue(args, index, "--scenario")
                    index += 2
                }
                "--preset" -> {
                    presetName = requireValue(args, index, "--preset")
                    index += 2
                }
                "--coverage" -> {
                    coverage = true
                    index += 1
                }
                else -> {
                    // Options shared with the other commands are parsed by the shared parser.
                    val consumed = shared.parseOption(args, index)
                    // A null result means neither this parser nor the shared one knows the option;
                    // otherwise the consumed count moves the index past the option and any values
                    // it took.
                    if (consumed == null) throw CliArgumentException("Unknown option: ${args[index]}\n${usage()}")
                    index += consumed
                }
            }
        }

        // Resolved only once all options are read, so the platform and the shared parser's device
        // options are both final.
        val targeting = shared.targetingParser.toTargeting(platform)
        val parsed = CliOptions(
            flowPath = target,
            deviceSerial = targeting.deviceSerial,
            deviceSerials = targeting.deviceSerials,
            runId = runId,
            artifactRoot = artifactRoot,
            shardMode = targeting.shardMode,
            envVars = env,
            timeoutMs = timeoutMillis,
            filterTag = filterTag,
            platform = platform,
            timing = deviceTiming,
            appId = appId,
            isPhysicalIos = iosPhysicalDevice,
            iosDriverMode = iosDriverMode,
            androidDriverMode = androidDriverMode,
            androidAutoFallback = androidCrossAppFallback,
            iosAutoFallback = iosAutoFallback,
            waitTimeoutMs = waitTimeoutMs,
            withMocks = withMocks,
            noMocks = noMocks,
            pretty = pretty,
            profile = profileName,
            preset = presetName,
            suiteName = suiteName,
            scenario = scenarioName,
            coverage = coverage,
        )
        // also returns what finish returned, so validate checks the same object the caller
        // receives, not the pre-finish parsed value.
        return shared.finish(parsed).also(RunOptionsValidator::validate)
    }

    /**
     * The branches of when are tried in order, so the removed WebSocket driver names hit the alias
     * set first and fall back to the shell driver with a warning on stderr instead of failing.
     */
    private fun parseAndroidDriverMode(value: String): AndroidDriverMode {
        return when (value.lowercase(Locale.ROOT)) {
            in deprecatedDriverAliases -> {
                System.err.println("warning: --android-driver-mode $value is deprecated (the on-device WebSocket driver was removed); using uiautomator-shell.")
                AndroidDriverMode.UIAUTOMATOR_SHELL
            }
            "uiautomator-shell", "shell", "uiautomator" -> AndroidDriverMode.UIAUTOMATOR_SHELL
            "in-app-sdk", "inapp", "sdk" -> AndroidDriverMode.IN_APP_SDK
            else -> throw CliArgumentException("--android-driver-mode must be uiautomator-shell or in-app-sdk.\n${usage()}")
        }
    }

    /**
     * Shared by both fallback options; the option name only shapes the error message.
     */
    private fun parseOnOff(value: String, option: String): Boolean {
        return when (value.lowercase(Locale.ROOT)) {
            "on", "true", "auto" -> true
            "off", "false" -> false
            else -> throw CliArgumentException("$option must be on or off.\n${usage()}")
        }
    }

    /**
     * A following argument that starts with '-' counts as missing, so "--run-id --pretty" fails
     * rather than using --pretty as the id; at the end of the array getOrNull returns null and
     * gives the same error.
     */
    private fun requireValue(args: Array<String>, index: Int, option: String): String {
        val value = args.getOrNull(index + 1)
        if (value == null || value.startsWith("-")) {
            throw CliArgumentException("Missing value for $option.\n${usage()}")
        }
        return value
    }

    /**
     * Builds the help text fresh on each call, ending with ZephyrHelp.INSTANCE.helpText; every
     * CliArgumentException in this parser and in DevicePlanner appends it.
     */
    fun usage(): String {
        return "Usage:\n" +
                "  devscenario run [project folder|flow.ds|directory|bundle.zip] [--profile NAME] " +
                "[--suite NAME | --scenario NAME] [--preset NAME] [--platform android|ios|both] " +
                "[--device SERIAL_OR_UDID|--devices A,B,...] [--ios-physical] [--run-id ID] " +
                "[--artifact-root DIR] [--shard-split [N]|--shard-all [N]] [--env KEY=VALUE]... " +
                "[--timeout MS] [--filter-tag TAG] [--timing] [--app-id PACKAGE_OR_BUNDLE_ID] " +
                "[--with-mocks|--no-mocks] [--pretty] [--fail-fast] " +
                "[--retries N] [--coverage] [--mutate [--mutate-max N] [--mutate-budget 30m] [--mutate-min-score N] [--mutate-units A,B] [--mutate-ignore FILE] [--mutate-split split|each]] " +
                "[--zephyr [--zephyr-cycle KEY|PROJ=KEY]... [--zephyr-cycle-name TEMPLATE] [--zephyr-dry-run] [--zephyr-strict]]\n" +
                "  devscenario zephyr push <artifact-root> [--project DIR|bundle.zip] [--zephyr-cycle KEY|PROJ=KEY]... " +
                "[--zephyr-cycle-name TEMPLATE] [--zephyr-dry-run] [--zephyr-strict] [--pretty]\n" +
                "  devscenario zephyr check [--project DIR|bundle.zip]\n" +
                "  devscenario suites check [project folder]\n\n" +
                "Runs a Dev Scenario project folder (one of its suites, as committed to Git), one flow file, " +
                "all *.ds files in a directory, or a regression bundle (.zip) exported from the Dev Scenario " +
                "desktop app, through the scratch-built native E2E engine and emits JSONL events to stdout.\n" +
                "--profile (project folder only) picks the active param profile, which bare @key values read " +
                "until a flow's use(@profile.<profile>) chooses another; when omitted and the project has " +
                "exactly one, that one is used.\n" +
                "--suite NAME (project folder only) runs that named suite (suites.json); without it, a " +
                "project with exactly one suite runs that one.\n" +
                "--scenario NAME (project folder only) runs that scenario or chain instead of a suite, " +
                "also one that is in none.\n" +
                "suites check fails (exit 1) when a scenario or chain of the project is in no suite, " +
                "naming them; for pull request checks.\n" +
                "--preset NAME (project folder only) runs the suite with the project's run preset " +
                "(run-presets.json): its devices, split (same or balanced; manual presets are for the app), " +
                "retries and stop on first failure (--retries given here wins over the preset's; " +
                "--fail-fast here turns it on). It sets the devices and platforms itself, so it can't be " +
                "combined with --device, --devices, --shard-split, --shard-all or --mutate. What runs is " +
                "still the suite: with several suites, name one with --suite.\n" +
                "--devices A,B,... runs on exactly those devices (Android and iOS together with " +
                "--platform both); each platform's devices share one queue of runs (--shard-split, the " +
                "default), or --shard-all runs every run on each device. A listed device that isn't " +
                "online fails the run. Without --devices, --shard-split N / --shard-all N take the " +
                "first N online devices.\n" +
                "Use --platform both to run Android and iOS sample-app verification concurrently " +
                "on the first connected Android device and first booted iOS simulator.\n" +
                "Mocks (project folder or bundle input): when a scenario or chain of the run selects " +
                "mock groups, the embedded mock server starts by itself, seeded from the folder's or " +
                "the bundle's mocks/. It exposes DEVTOOL_MOCK_BASE_URL to the run and answers the " +
                "in-app interceptor's mock checks (stream mocks included) on Android devices and booted " +
                "iOS simulators; each scenario or chain gets its own groups while it runs. A selected " +
                "group that isn't in mocks/ is a usage error (exit 2). --with-mocks starts the server " +
                "also when nothing selects a group (ungrouped mocks); --no-mocks never starts it (with a " +
                "flow file or a directory there are no mocks, and it does nothing).\n" +
                "--pretty renders stdout as scannable progress lines (one per command/flow/run) and ends with a time-per-unit table; " +
                "events.jsonl artifact still receives full JSONL for machine consumers.\n" +
                "--mutate measures how strong each flow is: one baseline run, then one run per deliberate break (the app must include DevScenario UI Mutations). " +
                "Writes mutation.json beside run.json. " +
                "--mutate-max N (default 20) caps breaks per flow, " +
                "--mutate-budget 30m caps the total time, " +
                "--mutate-min-score N exits 1 when a flow scores below N%. A scenario is measured as a whole: every break re-runs all its steps; --mutate-units A,B limits breaks to those units (the others still run). Elements and texts listed in the " +
                "project's mutation-ignore.json (or --mutate-ignore FILE) are never broken or scored. With --platform " +
                "both or --devices A,B the check runs on every device at once: each platform has its own baseline, and its devices share its " +
                "breaks (--mutate-split split, the default) or each run all of them to compare devices (--mutate-split each).\n" +
                "--fail-fast stops the run after the first item (scenario, chain, or flow file) that " +
                "fails: items not started yet are reported as skipped; with several devices no device " +
                "starts another item, and items already running finish.\n" +
                "--retries N runs a failed item again as a whole, up to N more times, on the same device; " +
                "the last attempt counts (default 0). A scenario's own step retries and onFailure still apply inside each attempt.\n" +
                "--coverage runs as usual and also captures a screen per tap, input and assert step (slower), then writes coverage.json beside run.json: " +
                "per unit, which elements on those screens a step touched. Needs --artifact-root. Can't be combined with --mutate.\n" +
                "--timing (alias --timing-summary) prints the time-per-unit table and every step " +
                "sorted by cost, with the phases that took the time (stdout with --pretty, " +
                "stderr otherwise). Steps over 1.5s are always reported on stderr as they finish.\n" +
                ZephyrHelp.INSTANCE.helpText
    }

    // Driver names of the removed on-device WebSocket driver, still accepted with a warning.
    private val deprecatedDriverAliases = setOf("on-device-ws", "ws", "websocket")
}
