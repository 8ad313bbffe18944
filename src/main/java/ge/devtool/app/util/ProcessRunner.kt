/*
 * Starts an external command with stdin closed, drains stdout and stderr on two daemon threads
 * while waiting up to the timeout, and force-kills a process that outlives it. The result carries
 * the exit code, both texts and whether the timeout fired; isSuccess is true only for a zero exit
 * without a timeout.
 */
package ge.devtool.app.util

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/**
 * Runs a short external command and waits for it, killing it when it outlives its timeout.
 */
object ProcessRunner {

    data class Result(val exitCode: Int, val stdout: String, val stderr: String, val timedOut: Boolean) {
        val isSuccess: Boolean get() = !timedOut && exitCode == 0
    }

    /** Throws IOException when the command can't be started. */
    fun runBlocking(command: List<String>, workingDirectory: File?, timeout: Duration): Result {
        val process = ProcessBuilder(command)
            .directory(workingDirectory)
            .start()
        // Closing stdin at once means a command that reads input sees end of file instead of
        // waiting out the timeout.
        process.outputStream.close()
        // Both streams are drained on their own threads so a full pipe can't block the process.
        var stdout = ""
        var stderr = ""
        val outReader = thread(isDaemon = true) { stdout = process.inputStream.bufferedReader().readText() }
        val errReader = thread(isDaemon = true) { stderr = process.errorStream.bufferedReader().readText() }
        val finished = process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        if (!finished) {
            process.destroyForcibly()
            process.waitFor()
        }
        // After a kill, a child that still holds the pipes must not block the caller.
        val drainMs = if (finished) 0L else 1_000L
        // A join time of zero waits without limit, so a finished process always has both texts
        // read in full; after a kill each reader gets at most one second.
        outReader.join(drainMs)
        errReader.join(drainMs)
        return Result(
            exitCode = process.exitValue(),
            stdout = stdout,
            stderr = stderr,
            timedOut = !finished,
        )
    }
}
