/*
 * Launches the CLI's main class in a fresh JVM with the test's own java binary and class path,
 * sending its output and errors to temp files that are read and deleted after the exit. PATH
 * starts with stubs/, and the caller's env entries are applied last, so they can override even
 * PATH. A run past the timeout is killed and fails the test with its arguments in the message.
 */
package app.zephyr

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs the program as a user does: a separate JVM on the test class path, with stubs/ first on PATH. */
object Cli {
    /**
     * Relative paths such as examples/flows in the tests resolve against this folder, which is
     * also the child's default working directory.
     */
    val root: File = File(System.getProperty("user.dir"))

    data class Result(val code: Int, val out: String, val err: String)

    fun run(vararg args: String, env: Map<String, String> = emptyMap(), dir: File = root, timeoutSeconds: Long = 120): Result {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "app.zephyr.CliMainKt") + args
        val outFile = File.createTempFile("cli", ".out")
        val errFile = File.createTempFile("cli", ".err")
        val builder = ProcessBuilder(command).directory(dir)
            .redirectOutput(outFile).redirectError(errFile)
        builder.environment()["PATH"] = File(root, "stubs").path + File.pathSeparator + System.getenv("PATH")
        builder.environment().putAll(env)
        val process = builder.start()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("timed out: ${args.joinToString(" ")}")
        }
        return Result(process.exitValue(), outFile.readText(), errFile.readText()).also {
            outFile.delete(); errFile.delete()
        }
    }
}
