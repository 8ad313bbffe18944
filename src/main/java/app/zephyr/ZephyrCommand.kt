/*
 * Parses the arguments of the zephyr verbs: args[1] picks push or check. Push reads its own flags
 * and passes the rest to ZephyrArgParser before calling ZephyrPushCommand, while check accepts
 * only --project before calling ZephyrSync.check. The command objects come from the injected
 * factories on each run. Every argument error is thrown as CliArgumentException with the usage
 * text appended.
 */
package app.zephyr

import java.io.File

/**
 * Zephyr sidecar verbs: `zephyr push` and `zephyr check`.
 *
 * Only their argument parsing lives here. A [ZephyrCliOptions] is built here and handed to [ZephyrPushCommand].
 */
class ZephyrCommand(
    private val pushFactory: () -> ZephyrPushCommand = { ZephyrPushCommand() },
    private val checkFactory: () -> ZephyrSync = { ZephyrSync() },
) {
    // Index 0 is not read here, and check falls back to the current directory when --project is
    // absent.
    fun run(args: Array<String>): Int = when (args.getOrNull(1)) {
        "push" -> push(args)
        "check" -> checkFactory().check(parseCheckProject(args, 2) ?: File("."))
        else -> fail("Unknown or missing zephyr command: use zephyr push <artifact-root> or zephyr check.")
    }

    private fun push(args: Array<String>): Int {
        // A value starting with a dash is taken as a missing folder rather than as the folder.
        val artifactRoot = args.getOrNull(2)?.takeUnless { it.startsWith("-") }
            ?: fail("zephyr push needs the run's artifact folder.")

        val parser = ZephyrArgParser()
        var projectRoot: File? = null
        var pretty = false
        // Scanning starts after the verb and the folder, and each branch advances index by the
        // number of arguments it used; for example, --project dir moves it by 2.
        var index = 3
        while (index < args.size) {
            val arg = args[index]
            when (arg) {
                "--project" -> {
                    projectRoot = File(readOptionValue(args, index))
                    index += 2
                }

                "--pretty" -> {
                    pretty = true
                    index++
                }

                "--zephyr" -> fail("--zephyr is for devscenario run; zephyr push always sends.")

                else -> {
                    val consumed = parser.parseFlag(args, index)
                        ?: fail("Unknown option for zephyr push: ${args[index]}")
                    index += consumed
                }
            }
        }

        // When the parser yields no options, the defaults apply.
        val options = parser.options ?: ZephyrCliOptions()
        // `push` always reports.
        val push = options.copy(report = true)
        // Fail bad flags before anything loads.
        push.toCycleOverride()
        return pushFactory().run(File(artifactRoot), projectRoot, push, pretty)
    }

    private fun parseCheckProject(args: Array<String>, start: Int): File? {
        var projectRoot: File? = null
        var index = start
        while (index < args.size) {
            when (args[index]) {
                "--project" -> {
                    projectRoot = File(readOptionValue(args, index))
                    index += 2
                }

                else -> fail("Unknown option for zephyr check: ${args[index]}")
            }
        }
        return projectRoot
    }

    private fun readOptionValue(args: Array<String>, index: Int): String {
        val value = args.getOrNull(index + 1)
        // A following token that starts with a dash counts as another flag, so --project --pretty
        // fails instead of using --pretty as a path.
        if (value == null || value.startsWith("-")) {
            fail("Missing value for ${args[index]}.")
        }
        return value
    }

    private fun fail(message: String): Nothing {
        throw CliArgumentException("$message\n${RunArgsParser.usage()}")
    }
}
