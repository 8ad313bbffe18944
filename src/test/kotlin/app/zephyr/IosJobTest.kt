/*
 * End-to-end iOS runs: withWda starts stubs/wda on a free port, polls its /status until it
 * answers, hands the env that points the CLI at it to the test body, and stops it afterwards.
 * Tests then read the JSONL events on stdout, run.json through runFlows, and the per-udid state
 * file that records the app's screen and the texts typed. DS_SIMULATORS lists the booted
 * simulators, and DS_WDA_URL holds either one URL or serial=URL pairs, one per device.
 */
package app.zephyr

import java.io.File
import java.net.ServerSocket
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 9: iOS runs on the stand-in simulator through the stand-in WebDriverAgent. */
class IosJobTest {
    @TempDir
    lateinit var tmp: File

    private val sim = "5A3C1E2B-7D4F-4A6B-9C8D-0E1F2A3B4C5D"
    private val phone = "00008110-000A1B2C3D4E5F60"
    private val login = "examples/flows/login.ds"

    /** Starts `stubs/wda` for [udid] on a free port, runs [block] with the settings that reach it, then stops it. */
    private fun <T> withWda(udid: String = sim, simulators: String = sim, block: (Map<String, String>) -> T): T {
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so wda can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val env = mapOf("DS_STUB_STATE" to File(tmp, "state").path, "DS_SIMULATORS" to simulators, "DS_WDA_URL" to "http://127.0.0.1:$port")
        val wda = ProcessBuilder(File(Cli.root, "stubs/wda").path, "--port", "$port", "--udid", udid)
            .redirectErrorStream(true).redirectOutput(File(tmp, "wda-$port.log")).apply { environment().putAll(env) }.start()
        try {
            // Polls every 100 ms for up to ten seconds; the check fails early once wda has exited,
            // so a crash doesn't wait out the deadline.
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { URI("http://127.0.0.1:$port/status").toURL().readText() }.isFailure) {
                check(wda.isAlive && System.currentTimeMillis() < deadline) { "stubs/wda didn't start" }
                Thread.sleep(100)
            }
            return block(env)
        } finally {
            wda.destroy()
            wda.waitFor()
        }
    }

    private fun ios(udid: String) = json(File(tmp, "state/ios-$udid.json"))

    /**
     * The device object of each SessionEvent, one per device session the run opened.
     */
    private fun session(out: String) = events(out).ofType("SessionEvent").map { it.o("item").o("device") }

    @Test
    fun `job 9 - login passes on the booted stand-in simulator with events and a screenshot`() = withWda { env ->
        val out = File(tmp, "out")
        val r = Cli.run("run", login, "--platform", "ios", "--artifact-root", out.path, env = env)
        assertEquals(0, r.code, r.err)
        val events = events(r.out)
        // login has five steps, so there are five StepFinishedEvents, login-1 to login-5.
        assertEquals((1..5).map { "login-$it" }, events.ofType("StepFinishedEvent").map { it.s("commandId") })
        assertEquals("1", events.ofType("RunSummaryEvent").single().s("passed"))
        assertEquals(listOf(sim to "true"), session(r.out).map { it.s("udid") to it.s("simulator") })
        assertEquals(listOf("login@$sim:PASSED"), runFlows(out))
        val shots = File(out, "screenshots/ios-1").listFiles()!!.filter { it.name.endsWith(".png") }
        assertTrue(shots.any { it.length() > 0 }, "$shots")
        assertEquals("home", ios(sim).o("app").s("screen"))
        // The typed texts are the username and then the password.
        assertEquals(listOf("ada", "s3cret"), ios(sim).typed())
    }

    @Test
    fun `booted simulators - the first listed is the default, an unlisted udid is not online, none booted fails`() {
        // wda serves SIM-B, listed first, so the run picks SIM-B and never creates SIM-A's state
        // file.
        withWda(udid = "SIM-B", simulators = "SIM-B,SIM-A") { env ->
            val r = Cli.run("run", login, "--platform", "ios", env = env)
            assertEquals(0, r.code, r.err)
            assertEquals(listOf("SIM-B"), session(r.out).map { it.s("udid") })
            assertFalse(File(tmp, "state/ios-SIM-A.json").exists())

            val ghost = Cli.run("run", "examples/flows", "--platform", "ios", "--devices", "SIM-A,GHOST", env = env)
            assertEquals(2, ghost.code, ghost.err)
            // The error lists the online simulators in their listed order.
            assertTrue(ghost.err.contains("not online: GHOST") && ghost.err.contains("SIM-B, SIM-A"), ghost.err)

            // An empty DS_SIMULATORS means none is booted, which is a run failure with exit 1, not
            // a usage error.
            val none = Cli.run("run", login, "--platform", "ios", env = env + ("DS_SIMULATORS" to ""))
            assertEquals(1, none.code, none.err)
            assertTrue(none.err.contains("No booted iOS simulators found"), none.err)
        }
    }

    @Test
    fun `in-app SDK - no SDK answers, so fallback on warns and passes, off refuses with the suggestion`() = withWda { env ->
        val sdk = arrayOf("run", login, "--platform", "ios", "--ios-driver-mode", "in-app-sdk", "--ios-auto-fallback")
        // sdk ends with --ios-auto-fallback, so each call appends on or off as its value.
        val on = Cli.run(*sdk, "on", env = env)
        assertEquals(0, on.code, on.err)
        assertTrue(on.err.contains("The in-app SDK didn't answer, so this run uses WebDriverAgent instead"), on.err)
        assertEquals("home", ios(sim).o("app").s("screen"))

        val off = Cli.run(*sdk, "off", env = env)
        assertEquals(1, off.code, off.err)
        // With fallback off the first step errors instead of the run switching drivers.
        val error = events(off.out).ofType("StepErrorEvent").single()
        assertEquals("login-1", error.s("commandId"))
        assertTrue(error.s("message")!!.contains("Add the Dev Scenario SDK to the app, or pass --ios-driver-mode wda"), error.s("message"))
    }

    @Test
    fun `physical vs simulator - a physical udid runs through its own WebDriverAgent, without --device it is a usage error`() =
        withWda(udid = phone) { env ->
            val out = File(tmp, "out")
            val r = Cli.run("run", login, "--platform", "ios", "--ios-physical", "--device", phone, "--artifact-root", out.path, env = env)
            assertEquals(0, r.code, r.err)
            // A physical device reports simulator false and external true.
            assertEquals(listOf(Triple(phone, "false", "true")), session(r.out).map { Triple(it.s("udid"), it.s("simulator"), it.s("external")) })
            // Taps and typed text are filtered out, leaving only the launch and one screenshot in
            // the log.
            assertEquals(listOf("launch", "screenshot"), ios(phone).list("log").map { it.s("op") }.filter { it != "tap" && it != "text" })
            assertTrue(File(out, "screenshots/ios-1").listFiles()!!.any { it.length() > 0 })

            val bare = Cli.run("run", login, "--platform", "ios", "--ios-physical", env = env)
            assertEquals(2, bare.code, bare.err)
            assertTrue(bare.err.contains("--ios-physical requires --device") && bare.err.contains("Usage:"), bare.err)
        }

    @Test
    fun `job 7 - two simulators each run their own flows through their own WebDriverAgent, one without it is refused`() =
        withWda(udid = "SIM-A", simulators = "SIM-A,SIM-B") { a ->
            withWda(udid = "SIM-B", simulators = "SIM-A,SIM-B") { b ->
                val run = arrayOf("run", "examples/flows", "--platform", "ios", "--devices", "SIM-A,SIM-B")
                // Only SIM-A gets a serial=URL pair, so the run exits 2 naming SIM-B.
                val onlyA = Cli.run(*run, env = a + ("DS_WDA_URL" to "SIM-A=${a.getValue("DS_WDA_URL")}"))
                assertEquals(2, onlyA.code, onlyA.err)
                assertTrue(onlyA.err.contains("iOS device(s) SIM-B have no WebDriverAgent of their own"), onlyA.err)

                val out = File(tmp, "out")
                val urls = "SIM-A=${a.getValue("DS_WDA_URL")},SIM-B=${b.getValue("DS_WDA_URL")}"
                val r = Cli.run(*run, "--artifact-root", out.path, env = a + ("DS_WDA_URL" to urls))
                // Exit 1 because the bundled broken flow fails.
                assertEquals(1, r.code, r.err)
                // What each flow types tells whose steps reached a simulator.
                val typed = mapOf("broken" to listOf("bob"), "cart" to listOf("ada"), "login" to listOf("ada", "s3cret"))
                // Each simulator must have run at least one flow, and its typed texts must equal,
                // in order, those of the flows run.json puts on it; login alone, for example,
                // gives ada then s3cret.
                for (udid in listOf("SIM-A", "SIM-B")) {
                    val flows = runFlows(out).filter { "@$udid:" in it }.map { it.substringBefore('@') }
                    assertTrue(flows.isNotEmpty(), "${runFlows(out)}")
                    assertEquals(flows.flatMap { typed.getValue(it) }, ios(udid).typed(), udid)
                }
            }
        }

    @Test
    fun `job 7 - platform both runs the flow on the stand-in Android device and simulator at once`() = withWda { env ->
        val out = File(tmp, "out")
        val r = Cli.run("run", "examples/flows/cart.ds", "--platform", "both", "--artifact-root", out.path, env = env)
        assertEquals(0, r.code, r.err)
        assertEquals(setOf("cart@emulator-5554:PASSED", "cart@$sim:PASSED"), runFlows(out).toSet())
        // Each flow's span runs from startedAtMs to that start plus durationMs.
        val spans = json(File(out, "run.json")).list("flows").map {
            val start = it.s("startedAtMs")!!.toLong()
            start..start + it.s("durationMs")!!.toLong()
        }
        // If the latest start comes before the earliest end, every span overlaps every other, so
        // the two runs were concurrent.
        assertTrue(spans.maxOf { it.first } < spans.minOf { it.last }, "the two runs overlap: $spans")
        // Each platform's cart counter is 1, so the flow ran once on each.
        for (state in listOf(device(tmp), ios(sim))) assertEquals(1, state.o("app").o("counters").s("cart")?.toInt())
    }
}
