/*
 * Runs the zephyr reporting commands against a local server process that starts before each test
 * and stops after it, keeping its state in zephyr.json in the temporary folder. start takes a free
 * port, waits until the port accepts connections, then copies the example project and points its
 * test-management.json at that port. `sent` reads back the stored executions as
 * "case:status:cycle" strings. `token` and `noToken` set the token variable to a value or to
 * empty, and `finishedRun` writes a minimal run.json so that push can be tested without running
 * flows.
 */
package app.zephyr

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 17 to 19: Zephyr Scale reporting against the stand-in server `stubs/zephyr-scale`, started per test. */
class ZephyrJobTest {
    @TempDir
    lateinit var tmp: File
    private lateinit var server: Process
    private lateinit var project: File
    private val token = mapOf("DS_ZEPHYR_TOKEN" to "zephyr-stand-in-token")
    private val noToken = mapOf("DS_ZEPHYR_TOKEN" to "")

    @BeforeEach
    fun start() {
        // Binding to port 0 lets the OS choose a free port. The socket is closed at once so the
        // server can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // `--reset` starts the server with empty state, and everything it prints goes to
        // server.log.
        server = ProcessBuilder(
            File(Cli.root, "stubs/zephyr-scale").path, "$port", "--state", File(tmp, "zephyr.json").path, "--reset", "--quiet",
        ).redirectErrorStream(true).redirectOutput(File(tmp, "server.log")).start()
        // The port is polled every 50 ms for up to 10 s. If the deadline passes or the process
        // exits, check() fails with the server log, so the test does not hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline && server.isAlive) { File(tmp, "server.log").readText() }
            Thread.sleep(50)
        }
        project = File(tmp, "project").also { File("examples/project").copyRecursively(it) }
        // The example settings use port 8765, and that is replaced by this test's port.
        settings(File(project, "test-management.json").readText().replace("8765", "$port"))
    }

    @AfterEach
    fun stop() {
        server.destroy()
    }

    private fun settings(text: String) = File(project, "test-management.json").writeText(text)

    /** The executions the stand-in received, as "case:status:cycle". */
    private fun sent(): List<String> = File(tmp, "zephyr.json").takeIf { it.exists() }?.let { f ->
        json(f).list("testExecutions").map { "${it.s("testCaseKey")}:${it.s("statusName")}:${it.s("testCycleKey")}" }
    }.orEmpty()

    /** A finished run's artifact folder: a run.json with these scenarios (name, key, status) and no input path. */
    private fun finishedRun(vararg scenarios: Triple<String, String?, String>): File = File(tmp, "out").apply {
        mkdirs()
        // A null key is written as a bare JSON null, so that scenario counts as unlinked.
        val list = scenarios.joinToString(",") { (name, key, status) ->
            """{"name": "$name", "externalKey": ${key?.let { "\"$it\"" }}, "status": "$status", "durationMs": 1000}"""
        }
        File(this, "run.json").writeText(
            """{"runId": "r1", "scheduleMode": "SINGLE", "exitCode": 0, "scenarios": [$list]}""",
        )
    }

    /**
     * The token is set unless a test passes another environment.
     */
    private fun push(out: File, vararg args: String, env: Map<String, String> = token) =
        ds(tmp, "zephyr", "push", out.path, "--project", project.path, *args, env = env)

    private fun zephyr(vararg args: String, env: Map<String, String> = token) = ds(tmp, "zephyr", *args, env = env)

    @Test
    fun `job 17 - a run's linked scenarios are sent to a new cycle per module after the run`() {
        // Adding {module} to the cycle name and turning on splitByModule gives each module its own
        // cycle.
        val split = File(project, "test-management.json").readText().replace("{date}", "{module} {date}")
        settings(split.replace("\"splitByModule\": false", "\"splitByModule\": true"))
        for ((id, module) in listOf("sign-in" to "auth", "buy-shoes" to "cart")) {
            // Replacing the first "{" puts "module" first in each scenario's JSON object.
            File(project, "scenarios/$id.json").apply { writeText(readText().replaceFirst("{", "{\"module\": \"$module\",")) }
        }
        File(project, "suites.json").writeText("""[{"name": "smoke", "scenarios": ["sign-in", "buy-shoes"]}]""")
        val out = File(tmp, "out")
        val r = ds(tmp, "run", project.path, "--suite", "smoke", "--artifact-root", out.path, "--zephyr", "--pretty", env = token)
        assertEquals(0, r.code, r.err)
        assertTrue(r.out.contains("Zephyr: 2 sent · cycles SHOP-R2, SHOP-R3"), r.out)
        // sign-in (auth) goes to SHOP-R2 and buy-shoes (cart) goes to SHOP-R3, one new cycle per
        // module.
        assertEquals(listOf("SHOP-T1:Pass:SHOP-R2", "SHOP-T2:Pass:SHOP-R3"), sent())
        assertTrue(File(out, "zephyr-push.json").isFile)
    }

    @Test
    fun `job 18 - push sends run json's results once and skips what was already sent`() {
        val out = finishedRun(Triple("Sign in", "SHOP-T1", "PASSED"), Triple("Buy shoes", "SHOP-T2", "FAILED"))
        val first = push(out, "--pretty")
        assertEquals(0, first.code, first.err)
        assertTrue(first.out.contains("Zephyr: 2 sent"), first.out)
        assertEquals(listOf("SHOP-T1:Pass:SHOP-R2", "SHOP-T2:Fail:SHOP-R2"), sent())
        // The second push finds both cases in zephyr-ledger.json and sends nothing.
        val again = push(out, "--pretty")
        assertEquals(0, again.code, again.err)
        assertTrue(again.out.contains("SHOP-T2  Buy shoes  Fail    already sent SHOP-E2"), again.out)
        assertEquals(2, sent().size)
        assertEquals(listOf("SHOP-T1", "SHOP-T2"), json(File(out, "zephyr-ledger.json")).list("entries").map { it.s("caseKey") })
        assertEquals(setOf("ALREADY_SENT"), json(File(out, "zephyr-push.json")).list("rows").map { it.s("skipped") }.toSet())
    }

    @Test
    fun `job 19 - check lists the linked project's statuses and fails without a good token`() {
        val ok = zephyr("check", "--project", project.path)
        assertEquals(0, ok.code, ok.out)
        assertTrue(ok.out.contains("SHOP: Not Executed, In Progress, Pass, Fail, Blocked"), ok.out)
        val missing = zephyr("check", "--project", project.path, env = noToken)
        // A token that is empty or refused gives code 1.
        assertEquals(1, missing.code)
        assertTrue(missing.out.contains("Token: missing; set DS_ZEPHYR_TOKEN"), missing.out)
        val refused = zephyr("check", "--project", project.path, env = mapOf("DS_ZEPHYR_TOKEN" to "wrong-token"))
        assertEquals(1, refused.code)
        // The refused token never appears in the output.
        assertTrue(refused.out.contains("refused the token") && !refused.out.contains("wrong-token"), refused.out)
    }

    @Test
    fun `zephyr - statuses, unlinked and repeated cases, per project and fixed cycles, dry run`() {
        // The eight scenarios cover every outcome: T1, T2 and PAY-T1 would be sent. "nokey" is the
        // error, the repeated Sign in counts as already sent, ABORTED is not sent because of its
        // status, the null key is not linked, and SKIPPED was not run.
        val out = finishedRun(
            Triple("Sign in", "SHOP-T1", "PASSED"), Triple("Buy shoes", "SHOP-T2", "FAILED"),
            Triple("Remember me", "SHOP-T3", "ABORTED"), Triple("Later", "SHOP-T4", "SKIPPED"),
            Triple("Unlinked", null, "PASSED"), Triple("Bad key", "nokey", "PASSED"),
            Triple("Sign in", "SHOP-T1", "PASSED"), Triple("Pay", "PAY-T1", "FAILED"),
        )
        val dry = push(out, "--zephyr-dry-run", env = noToken)
        assertEquals(0, dry.code, dry.err)
        assertTrue(dry.out.contains("3 would be sent · 1 error · 1 already sent · 1 not sent (status) · 1 not linked · 1 not run"), dry.out)
        // A dry run needs no token and stores nothing.
        assertEquals(listOf<String>(), sent())
        // A refused token stops the push at its first call.
        val refused = push(out, env = mapOf("DS_ZEPHYR_TOKEN" to "wrong-token"))
        assertTrue(refused.err.contains("refused the token"), refused.err)

        // PAY's cycle is given as PAY-R1, so only SHOP gets a new cycle, named "Nightly SHOP" from
        // the template.
        val r = push(out, "--zephyr-cycle", "PAY=PAY-R1", "--zephyr-cycle-name", "Nightly {project}")
        assertEquals(0, r.code, r.err)
        // Without `--zephyr-strict`, cases that were not sent only cause a warning, and the code
        // stays 0.
        assertTrue(r.err.contains("warning: 1 case(s) not sent"), r.err)
        assertEquals(listOf("SHOP-T1:Pass:SHOP-R2", "SHOP-T2:Fail:SHOP-R2", "PAY-T1:Fail:PAY-R1"), sent())
        val cycles = json(File(tmp, "zephyr.json")).list("testCycles").map { it.s("name") }
        assertEquals(listOf("Nightly SHOP"), cycles)
        val rows = json(File(out, "zephyr-push.json")).list("rows").map { "${it.s("caseKey")}:${it.s("skipped")}" }
        // The unlinked and skipped scenarios have no rows, and "nokey" has no skip reason.
        assertEquals(listOf("SHOP-T1:null", "SHOP-T2:null", "SHOP-T3:STATUS_NOT_SENT", "nokey:null", "SHOP-T1:ALREADY_SENT", "PAY-T1:null"), rows)

        // Fixed cycles: SHOP's is named, PAY has none, which --zephyr-strict turns into exit 1.
        settings(File(project, "test-management.json").readText().replace("\"auto\"", "\"fixed\", \"fixed\": {\"SHOP\": \"SHOP-R1\"}"))
        // Deleting the ledger makes every case eligible to be sent again.
        File(out, "zephyr-ledger.json").delete()
        val fixed = push(out, "--zephyr-strict")
        assertEquals(1, fixed.code, fixed.err)
        assertTrue(fixed.err.contains("error: 2 case(s) not sent"), fixed.err)
        // containsAll is used because the server still holds the earlier push's executions.
        assertTrue(sent().containsAll(listOf("SHOP-T1:Pass:SHOP-R1", "SHOP-T2:Fail:SHOP-R1")), "${sent()}")
        // The PAY case is reported as having no cycle.
        assertTrue(File(out, "zephyr-push.json").readText().contains("no cycle for PAY"))
    }

    @Test
    fun `zephyr - bad settings, options and a missing token are reported, strict makes them exit 1`() {
        // This overwrites the whole settings file with a single field.
        settings("""{"baseUrl": "ftp://example.com"}""")
        val badUrl = zephyr("check", "--project", project.path)
        assertEquals(1, badUrl.code)
        assertTrue(badUrl.out.contains("baseUrl \"ftp://example.com\" is not an http(s) address"), badUrl.out)
        settings("""{"cycles": {"mode": "weekly"}}""")
        val badMode = zephyr("check", "--project", project.path)
        assertEquals(1, badMode.code)
        assertTrue(badMode.out.contains("test-management.json is not valid"), badMode.out)

        val usage = mapOf(
            listOf("run", "examples/flows/login.ds", "--zephyr-dry-run") to "need --zephyr",
            listOf("run", "examples/flows/login.ds", "--zephyr") to "--zephyr needs --artifact-root",
            listOf("zephyr", "push", tmp.path, "--zephyr-cycle", "shop=X") to "use PROJ=KEY",
            listOf("zephyr", "push", "--pretty") to "zephyr push needs the run's artifact folder",
        )
        for ((args, message) in usage) {
            val r = ds(tmp, *args.toTypedArray())
            assertEquals(2, r.code, "$args: ${r.err}")
            assertTrue(r.err.contains(message), r.err)
        }
        // A push of a folder with no run only warns, and the code stays 0.
        assertEquals(0, zephyr("push", File(tmp, "none").path).code, "a reporting problem only warns")

        // A flow file's `# case:` header links it; the missing token fails the passing run only with --zephyr-strict.
        val out = File(tmp, "out")
        // The run passes, but with `--zephyr-strict` the missing token turns it into code 1.
        val run = ds(tmp, "run", "examples/flows/login.ds", "--artifact-root", out.path, "--zephyr", "--zephyr-strict", env = noToken)
        assertEquals(1, run.code, run.err)
        assertTrue(run.err.contains("error: DS_ZEPHYR_TOKEN is not set: nothing was sent"), run.err)
        val dry = zephyr("push", out.path, "--zephyr-dry-run", "--pretty", env = noToken)
        // The login flow's header links it to SHOP-T1, so a dry run without a token shows that
        // case would be sent.
        assertTrue(dry.out.contains("1 would be sent") && dry.out.contains("SHOP-T1"), dry.out)
    }
}
