/*
 * Dispatches the command line by its first argument to the run, suites or zephyr commands, or
 * prints usage, and turns the outcome into the process exit code. Argument errors exit with 2 and
 * any other throwable with 1, and every error message is redacted before it reaches standard
 * error.
 */
package app.zephyr

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.SecretRedaction

fun main(args: Array<String>) {
    AppLogger.setEnabled(false)
    val code = try {
        when (args.firstOrNull()) {
            null -> runCommand(args)
            "suites" -> SuiteCommand().runCheck(args)
            "zephyr" -> ZephyrCommand().run(args)
            "-h", "help", "--help" -> {
                println(RunArgsParser.usage())
                // Returns from main directly, so exitProcess is skipped when only help is printed.
                return
            }
            else -> runCommand(args)
        }
    } catch (error: CliArgumentException) {
        printError(error.message.orEmpty())
        2
    } catch (error: IllegalArgumentException) {
        printError(error.message.orEmpty())
        2
    } catch (error: Throwable) {
        printError(error.message ?: error.toString())
        1
    }
    kotlin.system.exitProcess(code)
}

private fun runCommand(args: Array<String>): Int {
    val options = RunArgsParser.parse(args)
    // With --pretty, each emitted line is rendered by RunEventPrinter; otherwise the raw line is
    // printed.
    val emitter = EventEmitter(
        if (options.pretty) RunEventPrinter(output = ::println)::handleLine
        else ::println,
    )
    val exitCode = E2eFlowRunner(
        androidDriverMode = options.androidDriverMode,
        iosDriverMode = options.iosDriverMode,
        androidAutoFallback = options.androidAutoFallback,
        driverOptions = DriverCheckHint(
            iosAutoFallback = options.iosAutoFallback,
            suggestion = "Add the Dev Scenario SDK to the app, or pass --ios-driver-mode wda to skip this check.",
        ),
    ).run(options, emitter)
    // The flow runner's exit code goes through publishResult, and whatever that returns becomes
    // the process exit code.
    return ZephyrUploader.publishResult(exitCode, options)
}

private fun printError(message: String) {
    System.err.println(SecretRedaction.redact(message))
}
