/*
 * Runs flow files and folders and checks the results through JSONL events on stdout, the artifact
 * root, the device's recorded state and error output. The last two tests call FixApplier.applyFix
 * directly on source strings. Exit codes split three ways: 0 when every flow passed, 1 when a flow
 * failed, and 2 for usage or parse errors found before anything starts. Most tests build small
 * flows from inline text and compare ordered lists of command ids, step ids or launches, so
 * execution order is part of each check.
 */
package app.zephyr

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 2 to 6 and 20: running flow files and directories, artifacts, readable output, run options, Apply fix. */
class RunJobTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `job 2 - one flow runs its steps on the stand-in device and exits 0`() {
        // The app is started at the launcher activity the device resolves, here not `.Main`.
        val stubs = File(tmp, "stubs").apply { mkdirs() }
        // The stubs are copied to a private folder so that app.json can be edited without changing
        // the shared copies.
        for (name in listOf("adb", "stubdevice.py", "app.json")) File(Cli.root, "stubs/$name").copyTo(File(stubs, name))
        File(stubs, "adb").setExecutable(true)
        // The launcher activity becomes ".ShopActivity", so the launch only works if the run asks
        // the device for it rather than assuming ".Main".
        File(stubs, "app.json").apply { writeText(readText().replace("\".Main\"", "\".ShopActivity\"")) }
        // Putting the folder first on PATH means its `adb` is found before any other.
        val path = mapOf("PATH" to stubs.path + File.pathSeparator + System.getenv("PATH"))
        val r = ds(tmp, "run", "examples/flows/login.ds", "--device", "emulator-5554", "--app-id", "com.example.shop", env = path)
        assertEquals(0, r.code, r.err)
        val events = events(r.out)
        // Each of the five steps reports a command id made from the flow name and the step number.
        assertEquals((1..5).map { "login-$it" }, events.ofType("StepFinishedEvent").map { it.s("commandId") })
        assertEquals("1", events.ofType("RunSummaryEvent").single().s("passed"))
        assertFalse(r.out.contains("s3cret"), "the password is masked")
        val dev = device(tmp)
        assertEquals("home", dev.o("app").s("screen"))
        assertEquals("ada", dev.o("app").o("fields").s("username"))
        // The device received the real password even though stdout masks it.
        assertEquals(listOf("ada", "s3cret"), dev.typed())
    }

    @Test
    fun `job 3 - a directory runs every flow in name order and exits 1 when one fails`() {
        val r = ds(tmp, "run", "examples/flows")
        assertEquals(1, r.code, r.err)
        val events = events(r.out)
        // The flows run in file-name order, which is alphabetical.
        assertEquals(listOf("broken", "cart", "login"), events.ofType("StepStartedEvent").map { it.o("step").s("id") })
        val summary = events.ofType("RunSummaryEvent").single()
        assertEquals(listOf("2", "1", "1"), listOf(summary.s("passed"), summary.s("failed"), summary.s("exitCode")))
    }

    @Test
    fun `job 4 - the artifact root gets events, run json, junit xml and the failure screenshot`() {
        val out = File(tmp, "out")
        val r = ds(tmp, "run", "examples/flows/broken.ds", "--artifact-root", out.path)
        assertEquals(1, r.code, r.err)
        // events.jsonl holds exactly as many events as stdout printed.
        assertEquals(events(r.out).size, events(File(out, "events.jsonl").readText()).size)
        assertEquals(listOf("broken@emulator-5554:FAILED"), runFlows(out))
        val junit = File(out, "junit.xml").readText()
        assertTrue(junit.contains("failures=\"1\"") && junit.contains("name=\"Wrong user name\""), junit)
        val shots = File(out, "screenshots").walk().filter { it.name.endsWith(".png") }.toList()
        assertTrue(shots.any { it.length() > 0 }, "$shots")
    }

    @Test
    fun `job 5 - pretty prints progress and the unit table, timing adds steps by cost`() {
        val pretty = ds(tmp, "run", "examples/flows/login.ds", "--pretty")
        assertEquals(0, pretty.code, pretty.err)
        assertTrue(pretty.out.contains("▶ [1/1] Log in") && pretty.out.contains("✓ check id=title"), pretty.out)
        // `--pretty` alone prints the per-unit table, and the step-cost table needs `--timing`.
        assertTrue(pretty.out.contains("Time per unit") && !pretty.out.contains("Steps by cost"), pretty.out)
        assertFalse(pretty.out.contains("{\"type\""))
        // Without --pretty the tables go to stderr and stdout stays JSONL.
        val timing = ds(tmp, "run", "examples/flows/login.ds", "--timing")
        assertEquals(0, timing.code, timing.err)
        assertTrue(timing.err.contains("Time per unit") && timing.err.contains("Steps by cost"), timing.err)
        // Every non-blank stdout line starts a JSON object.
        assertTrue(timing.out.lines().filter { it.isNotBlank() }.all { it.startsWith("{") }, timing.out)
        // A value a later flow fills into a password field is masked in the stderr tables too.
        val dir = File(tmp, "flows")
        flow(dir, "a.ds", "launchApp\nfill id=username \"s3cret\"")
        flow(dir, "b.ds", "launchApp\nfill id=password \"s3cret\"")
        val masked = ds(tmp, "run", dir.path, "--timing", "--app-id", "com.example.shop")
        // Flow a never fills a password, but b fills the same value into the password field, so
        // a's line is masked as well.
        assertTrue(masked.err.contains("a › fill id=username \"***\"") && !masked.err.contains("s3cret"), masked.err)
    }

    @Test
    fun `job 6 - env, filter tag, app id, run id and wait timeout change the run`() {
        val dir = File(tmp, "flows")
        // `\${WHO}` leaves a literal placeholder for `--env WHO=zed`. The flow's own app is
        // replaced by `--app-id`, as the launches below show. `wait id=nothing` fails after the
        // 300 ms timeout, which gives the exit 1.
        flow(dir, "a.ds", "# title: Tagged\n# tags: nightly, smoke\nlaunchApp com.other.app\nfill id=username \"\${WHO}\"\nwait id=nothing")
        flow(dir, "b.ds", "# title: Untagged\nlaunchApp")
        val r = ds(
            tmp, "run", dir.path, "--env", "WHO=zed", "--filter-tag", "smoke", "--app-id", "com.example.shop",
            "--run-id", "my-run", "--wait-timeout-ms", "300",
        )
        assertEquals(1, r.code, r.err)
        val events = events(r.out)
        assertEquals("my-run", events.first().s("runId"))
        assertEquals(listOf("a"), events.ofType("StepStartedEvent").map { it.o("step").s("id") })
        assertTrue(events.ofType("StepErrorEvent").single().toString().contains("after 300 ms"), r.out)
        assertTrue(r.err.contains("[filter-tag] b left out"), r.err)
        val dev = device(tmp)
        assertEquals(listOf("zed"), dev.typed())
        assertEquals(listOf("com.example.shop"), dev.list("launches").map { it.s("appId") })
        // Without --app-id a launchApp starts its own argument, not the header's app, and a second one the app it names.
        val own = flow(File(tmp, "own"), "own.ds", "# app: com.header.app\nlaunchApp \${APP}\nlaunchApp com.other.app")
        val second = ds(tmp, "run", own.path, "--env", "APP=com.example.shop")
        assertEquals(1, second.code, second.err)
        assertTrue(events(second.out).ofType("StepErrorEvent").single().s("message")!!.contains("could not launch com.other.app"), second.out)
        // Both runs in this test share the temporary folder's device state, so the first entry is
        // the earlier run's launch and the second is this run's only successful one.
        assertEquals(listOf("com.example.shop", "com.example.shop"), device(tmp).list("launches").map { it.s("appId") })
        // Inside scenarios and chains only the tagged flow runs: Buy shoes, Size guide and Shop journey keep their login.
        val project = File(tmp, "project").also { File("examples/project").copyRecursively(it) }
        // The tag is added only to login.ds, so inside the scenarios only the login steps run.
        File(project, "flows/login.ds").apply { writeText("# tags: smoke\n" + readText()) }
        val suite = ds(tmp, "run", project.path, "--suite", "regression", "--filter-tag", "smoke")
        assertEquals(0, suite.code, suite.err)
        val ran = events(suite.out).ofType("StepStartedEvent").map { it.o("step").s("id") }
        assertEquals(listOf("sign-in.login", "buy-shoes.login", "size-guide.login", "sign-in.login", "buy-shoes.login"), ran)
    }

    @Test
    fun `run - usage errors exit 2 before anything starts, the flow timeout fails the flow`() {
        val bad = flow(File(tmp, "bad"), "bad.ds", "# title: Bad\nlaunchApp\nclick id=login_button\nfrobnicate x")
        val parse = ds(tmp, "run", bad.path)
        assertEquals(2, parse.code)
        // The message gives the flow name and the line of the unknown command, here the fourth
        // line.
        assertTrue(parse.err.contains("bad:4: unknown command `frobnicate`"), parse.err)
        // No device state file was written, which shows the parse error stopped the run before the
        // device was used.
        assertFalse(File(tmp, "state/android-emulator-5554.json").exists(), "nothing ran on the device")
        val cases = mapOf(
            listOf("run", File(tmp, "none.ds").path) to "not found",
            listOf("run", File(tmp, "state").apply { mkdirs() }.path) to "No flow files found",
            listOf("run", bad.parent, "--filter-tag", "nightly") to "No flow is tagged nightly",
            listOf("run", bad.path, "--env", "NOVALUE") to "--env requires KEY=VALUE",
            listOf("run", bad.path, "--android-driver-mode", "ws2") to "--android-driver-mode must be",
        )
        for ((args, message) in cases) {
            val r = ds(tmp, *args.toTypedArray())
            assertEquals(2, r.code, "$args: ${r.err}")
            assertTrue(r.err.contains(message), r.err)
        }
        // The flow's timeout also ends an element wait (10 s by default) when it runs out.
        val slow = flow(File(tmp, "slow"), "slow.ds", "launchApp com.example.shop\nwait id=no_such_thing")
        val started = System.nanoTime()
        val timeout = ds(tmp, "run", slow.path, "--timeout", "2000")
        assertEquals(1, timeout.code, timeout.err)
        val error = events(timeout.out).ofType("StepErrorEvent").single()
        // "slow-2" is the wait step, and it ends with code Timeout.
        assertEquals(listOf("slow-2", "Timeout"), listOf(error.s("commandId"), error.s("code")), timeout.out)
        // Eight seconds, written in nanoseconds, leaves room above the 2 s timeout while staying
        // below the 10 s default wait.
        assertTrue(System.nanoTime() - started < 8_000_000_000L, "the run ends soon after its 2 s")
    }

    @Test
    fun `run - the in-app SDK driver falls back to UIAutomator, or fails the run with fallback off`() {
        val f = flow(tmp, "f.ds", "launchApp com.example.shop\ncheck id=login_button \"Sign in\"")
        // The in-app driver mode cannot be used here, so the run drops back to UIAutomator and
        // still passes.
        val fallback = ds(tmp, "run", f.path, "--android-driver-mode", "in-app-sdk", "--app-id", "com.example.shop")
        assertEquals(0, fallback.code, fallback.err)
        assertTrue(fallback.err.contains("fallback — requested IN_APP_SDK unavailable"), fallback.err)
        val off = ds(
            tmp, "run", f.path, "--android-driver-mode", "in-app-sdk", "--app-id", "com.example.shop",
            "--android-cross-app-fallback", "off",
        )
        assertEquals(1, off.code, off.err)
        assertTrue(off.err.contains("Auto fallback is off"), off.err)
        // With fallback off, the run fails before any step starts.
        assertTrue(events(off.out).ofType("StepStartedEvent").isEmpty(), off.out)
    }

    @Test
    fun `job 20 - applyFix inserts the snippet after the check's step with its indent and line endings`() {
        // The source uses CRLF line endings and a two-space indent, and a comment line follows the
        // second click.
        val source = "# title: x\r\n  launchApp\r\n  click id=a\r\n  click id=b\r\n  // note\r\n\r\n  check id=c\r\n"
        // check("click", 2) targets the second click step. The snippet's two lines are inserted
        // right after it, before the comment, and take on its indent and CRLF endings.
        val fixed = FixApplier.applyFix(source, check("click", 2), "wait id=d\ncheck id=d").getOrThrow()
        assertEquals(
            "# title: x\r\n  launchApp\r\n  click id=a\r\n  click id=b\r\n  wait id=d\r\n  check id=d\r\n  // note\r\n\r\n  check id=c\r\n",
            fixed,
        )
    }

    @Test
    fun `applyFix - a missing launchApp goes first, a gone or unnumbered step is refused`() {
        // This source has no launchApp and one click, and the onError block closes the file.
        val source = "# title: x\nclick id=a\n\nonError {\n  key back\n}"
        assertEquals(
            "# title: x\nlaunchApp\nclick id=a\n\nonError {\n  key back\n}",
            FixApplier.applyFix(source, check("launchApp", 1), "launchApp").getOrThrow(),
        )
        // The last step's snippet lands before the onError block, not inside it.
        assertEquals(
            "# title: x\nclick id=a\nwait 500\n\nonError {\n  key back\n}",
            FixApplier.applyFix(source, check("click", 1), "wait 500").getOrThrow(),
        )
        // The source has only one click, so a second click is refused with a message naming it.
        val gone = FixApplier.applyFix(source, check("click", 2), "wait 1").exceptionOrNull()
        assertTrue(gone?.message.orEmpty().contains("its click step 2 is gone"), "$gone")
        // An index of 0 matches no step and returns a failure.
        assertTrue(FixApplier.applyFix(source, check("click", 0), "wait 1").isFailure)
    }

    /**
     * Only the command type and its index matter to the insertion. The other fields are fixed.
     */
    private fun check(type: String, index: Int) =
        Assertion("c1", 0, Verdict.TARGET, null, null, type, index, null, "")
}
