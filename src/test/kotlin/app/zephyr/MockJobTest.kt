/*
 * End-to-end checks of the mock server a scenario starts. One test launches the CLI itself so it
 * can reach the server while the run is live; the other covers a missing group and --no-mocks.
 * reverseList asks stubs/adb, under the same state folder, for its reverse port mappings, showing
 * what the run mapped onto the device and that none remain afterwards.
 */
package app.zephyr

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 14: the embedded mock server of a run whose scenario selects a mock group. */
class MockJobTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Lazy because tmp is injected after the instance is built, so a plain initializer would read
     * it too early.
     */
    private val env by lazy { mapOf("DS_STUB_STATE" to File(tmp, "state").path) }

    private fun reverseList(): String {
        val p = ProcessBuilder(File(Cli.root, "stubs/adb").path, "-s", "emulator-5554", "reverse", "--list")
            .redirectErrorStream(true).apply { environment().putAll(env) }.start()
        return p.inputStream.use { it.readBytes().decodeToString() }.also { p.waitFor() }
    }

    @Test
    fun `job 14 - Summer offers serves its mocks on the printed URL, mapped onto the device while it runs`() {
        val err = File(tmp, "run.err")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Started directly rather than through Cli.run, which waits for the exit, so the test can
        // reach the server while the run is still going.
        val run = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.zephyr.CliMainKt",
            "run", "examples/project", "--scenario", "Summer offers")
            .directory(Cli.root).redirectOutput(File(tmp, "run.out")).redirectError(err)
            .apply { environment().putAll(env + ("PATH" to "${File(Cli.root, "stubs")}${File.pathSeparator}${System.getenv("PATH")}")) }
            .start()
        try {
            val deadline = System.currentTimeMillis() + 30_000
            var url: String? = null
            // Polls stderr every 100 ms for up to 30 s until the [mocks] line yields the base URL;
            // a run that exits first fails the test with its stderr.
            while (url == null) {
                check(run.isAlive && System.currentTimeMillis() < deadline) { "no [mocks] line: ${err.readText()}" }
                Thread.sleep(100)
                url = Regex("""\[mocks] .* at (http://localhost:(\d+))""").find(err.readText())?.groupValues?.get(1)
            }
            // mockHttp gives status code, X-Mock header and body, with null meaning the header is
            // absent.
            assertEquals("200 null Summer sale: 20% off", mockHttp("$url/offers"))
            assertEquals("404 null", mockHttp("$url/nothing"))
            val check = mockHttp("$url/api/intercept-check", "POST", """{"method": "GET", "url": "https://shop.example/offers"}""")
            assertTrue(check.contains(""""matched":true""") && check.contains(""""mockId":"offers-summer-sale""""), check)
            val port = url.substringAfterLast(':')
            val during = reverseList()
            // While the run is going the device has a reverse mapping for tcp:27080 and one for
            // the server's own port.
            assertTrue(during.lines().any { it.contains(" tcp:27080 tcp:") } && during.contains(" tcp:$port tcp:"), during)
            assertTrue(run.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, run.exitValue(), err.readText())
            // After exit 0 no reverse mapping is left.
            assertEquals("", reverseList().trim())
        } finally {
            // Has no effect once the run has exited; otherwise it stops the child when an
            // assertion failed first.
            run.destroyForcibly()
        }
    }

    @Test
    fun `a selected group missing from mocks is a usage error, and --no-mocks starts nothing`() {
        val project = File(tmp, "project")
        // Copied so the scenario can be rewritten without touching the bundled project.
        File(Cli.root, "examples/project").copyRecursively(project)
        File(project, "scenarios/summer-offers.json").writeText(
            """{"name": "Summer offers", "steps": ["flows/login.ds"], "mocks": [{"group": "ghost"}]}""",
        )
        val missing = ds(tmp, "run", project.path, "--scenario", "Summer offers")
        assertEquals(2, missing.code, missing.err)
        assertTrue(missing.err.contains("\"Summer offers\" selects the mock group \"ghost\", which isn't in the project's mocks/ folder"), missing.err)

        val off = ds(tmp, "run", project.path, "--scenario", "Summer offers", "--no-mocks")
        assertEquals(0, off.code, off.err)
        assertFalse(off.err.contains("[mocks]"), off.err)
        // With --no-mocks the app is launched without a mock base URL.
        assertFalse("DEVTOOL_MOCK_BASE_URL" in device(tmp).o("launchArgs"), "${device(tmp)}")
        assertEquals("", reverseList().trim())
    }
}
