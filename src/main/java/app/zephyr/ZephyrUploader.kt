package app.zephyr

import ge.devtool.app.storage.SecretRedaction
import java.io.File
import java.util.concurrent.CancellationException

object ZephyrUploader {
    /**
     * Pushes the run's results to Zephyr when reporting is enabled and an artifact root is set.
     * [publisher] builds the push command on demand; upload failures are reported through [printer].
     */
    fun publishResult(
        exitCode: Int,
        options: CliOptions,
        publisher: () -> ZephyrPushCommand = { defaultPublisher(options) },
        printer: (String) -> Unit = ::printError,
    ): Int {
        // With reporting off or no artifact root, the exit code passes through and publisher is
        // never called.
        val zephyr = options.zephyr?.takeIf { it.report } ?: return exitCode
        val artifactRoot = options.artifactRoot ?: return exitCode
        return try {
            val result = publisher().run(File(artifactRoot), null, zephyr, options.pretty)
            // The run's own failure code wins: exitCode 2 with result 1 gives 2; exitCode 0 with
            // result 3 gives 3.
            firstNonZero(exitCode, result)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown, never reported as an upload failure.
            throw cause
        } catch (cause: Exception) {
            // The message is redacted in both strict and non-strict mode before it reaches
            // printer.
            val message = SecretRedaction.redact("Zephyr: ${cause.message ?: cause.javaClass.simpleName}")
            printer(if (zephyr.strict) "error: $message" else "warning: $message")
            // An upload failure must not downgrade the run's own result. --strict makes
            // an upload failure part of the result: exit 1 when the run itself passed.
            firstNonZero(exitCode, if (zephyr.strict) 1 else 0)
        }
    }

    /** Returns [first] unless it is zero, otherwise [second]. */
    fun firstNonZero(first: Int, second: Int): Int = if (first != 0) first else second

    private fun defaultPublisher(options: CliOptions): ZephyrPushCommand =
        ZephyrPushCommand(out = options::printRedacted)

    private fun printError(message: String) {
        System.err.println(message)
    }
}
