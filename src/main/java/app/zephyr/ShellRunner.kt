/*
 * Wraps adb calls for one device serial in helpers that differ in how they treat failure and
 * output. run and runChecked both go through exec, which runs adb through ProcessRunner and turns
 * a timeout into an IllegalStateException. run returns all output whatever the exit code, while
 * runChecked demands exit 0. startApp chains two run calls: it resolves the launcher activity,
 * then starts it. runToFile uses ProcessBuilder directly so that binary stdout goes straight into
 * a file.
 */
package app.zephyr

import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs `adb -s <serial> <args…>` and returns adb's output. */
internal object ShellRunner {
    /**
     * Returns stdout followed by stderr; a non-zero exit is not an error here, since callers use
     * the output as their message. Throws when adb can't be started or outlives [timeout].
     */
    fun run(serial: String, timeout: Duration, vararg args: String): String {
        val result = exec(serial, timeout, *args)
        // stdout comes first, then stderr, with nothing between them.
        return result.stdout + result.stderr
    }

    /** Like [run], but a non-zero exit throws with adb's output as the message. Returns stdout. */
    fun runChecked(serial: String, timeout: Duration, vararg args: String): String {
        val result = exec(serial, timeout, *args)
        check(result.exitCode == 0) {
            // Empty output still yields a message, e.g. "exit 1".
            val output = (result.stdout + result.stderr).trim().ifEmpty { "exit ${result.exitCode}" }
            "`adb -s $serial ${args.joinToString(" ")}` failed: $output"
        }
        return result.stdout
    }

    /**
     * Starts [appId] afresh (`am start -W -S`, [extras] appended) at the launcher activity the device
     * resolves for it; `am start`'s output, or an error text when the device resolves none.
     */
    fun startApp(serial: String, timeout: Duration, appId: String, extras: String = ""): String {
        val resolved = run(serial, timeout, "shell", "cmd package resolve-activity --brief -c android.intent.category.LAUNCHER $appId").trim()
        // The last line of the answer is taken as the component; a line without a slash
        // (package/activity) is returned as an error text instead of throwing.
        val component = resolved.lines().last().trim()
        if ("/" !in component) return "Error: no launcher activity for $appId: $resolved"
        // extras is appended right after the component with no separator, so a non-empty value
        // needs its own leading space.
        return run(serial, timeout, "shell", "am start -W -S -n $component$extras")
    }

    /** Runs adb with its stdout written to [file] (binary output such as `exec-out screencap -p`). */
    fun runToFile(serial: String, timeout: Duration, file: File, vararg args: String) {
        val command = listOf("adb", "-s", serial) + args
        val process = ProcessBuilder(command)
            .redirectOutput(file)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start()
        // Closing stdin right away means adb gets end-of-input if it reads any.
        process.outputStream.close()
        val finished = process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        // A process still running at the timeout is killed and waited for before the check throws.
        if (!finished) process.destroyForcibly().waitFor()
        check(finished) { "`${command.joinToString(" ")}` timed out after $timeout" }
        // stderr is read only after the process ended and serves only the failure message.
        val stderr = process.errorStream.bufferedReader().readText().trim()
        check(process.exitValue() == 0) {
            "`${command.joinToString(" ")}` failed: ${stderr.ifEmpty { "exit ${process.exitValue()}" }}"
        }
    }

    private fun exec(serial: String, timeout: Duration, vararg args: String): ProcessRunner.Result {
        val command = listOf("adb", "-s", serial) + args
        val result = ProcessRunner.runBlocking(command, null, timeout)
        check(!result.timedOut) { "`${command.joinToString(" ")}` timed out after $timeout" }
        return result
    }
}
