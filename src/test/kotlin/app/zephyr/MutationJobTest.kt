/*
 * Runs the `--mutate` mode from start to finish and checks its outcome three ways: the returned
 * code and error output, the mutation.json written under the artifact root, and the launch records
 * the device keeps. `mutate` adds the mutate flag and a 1000 ms wait timeout so each wait stays
 * short. `launches` reduces each device launch to one label, and `verdicts` turns the single
 * unit's results into "id:VERDICT" strings. The tests compare these as ordered lists, so both the
 * order of the breaks and the baseline-first launch order are part of what is checked.
 */
package app.zephyr

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 16: `--mutate` runs a baseline, then one fresh launch per break; a break is caught when the flow fails under it. */
class MutationJobTest {
    @TempDir
    lateinit var tmp: File

    /**
     * The extra arguments come after the fixed ones, so a test can add a cap, a minimum score, an
     * ignore file or an artifact root.
     */
    private fun mutate(flow: String, vararg extra: String) =
        ds(tmp, "run", flow, "--mutate", "--wait-timeout-ms", "1000", *extra)

    /** What each launch of the stand-in app was given: the baseline's string record, then one break each. */
    private fun launches() = device(tmp).list("launches").map { it.o("args").let { a -> a.s("ds.mutation") ?: a.s("ds.recordStrings")?.let { "record" } } }.distinct()

    /**
     * single() fails the test if mutation.json holds more than one unit, so this helper only fits
     * runs of one flow.
     */
    private fun verdicts(artifacts: File) =
        json(File(artifacts, "mutation.json")).list("units").single().list("results").map { "${it.o("mutation").s("mutationId")}:${it.s("verdict")}" }

    @Test
    fun `job 16 - login's baseline, breaks with their verdicts and score are printed and mutation json written`() {
        val out = File(tmp, "out")
        // With `--mutate-max 3` only three breaks are derived, which gives m1 to m3 and the score
        // "3 of 3".
        val r = mutate("examples/flows/login.ds", "--mutate-max", "3", "--artifact-root", out.path)
        assertEquals(0, r.code, r.err)
        for (line in listOf("login: baseline run", "baseline 5/5 check id=title", "m1 hide → caught",
            "m2 disable → caught", "m3 hide → caught", "login: score 100% (3 of 3 breaks caught)")) {
            assertTrue(r.err.contains(line), "$line in ${r.err}")
        }
        assertTrue(r.err.contains("Mutation check\n  login: 100% (3 of 3 breaks caught)"), r.err)
        assertEquals(listOf("m1:CAUGHT", "m2:CAUGHT", "m3:CAUGHT"), verdicts(out))
        // The first launch records strings for the baseline, and each break then gets a launch of
        // its own, labelled id:operator:target, for example "m2:disable:username".
        assertEquals(listOf("record", "m1:hide:username", "m2:disable:username", "m3:hide:password", null), launches())
    }

    @Test
    fun `caught vs missed - a flow that checks little scores below the min score and exits 1, ignored elements get no break`() {
        // Listing login_button under "assertions" keeps every break off it, so the third break
        // goes to the remember text instead.
        val ignore = File(tmp, "ignore.json").apply { writeText("""{"assertions": ["login_button"]}""") }
        val out = File(tmp, "out")
        val r = mutate("examples/mutation/login-unchecked.ds", "--mutate-min-score", "90", "--mutate-ignore", ignore.path, "--artifact-root", out.path)
        // Only hiding username fails the flow, so 1 of 3 gives 33%, which is below 90 and exits 1.
        assertEquals(1, r.code, r.err)
        assertEquals(listOf("m1:CAUGHT", "m2:MISSED", "m3:MISSED"), verdicts(out))
        assertEquals(listOf("record", "m1:hide:username", "m2:disable:username", "m3:text:remember", null), launches())
        assertTrue(r.err.contains("Mutation check\n  login-unchecked: 33% (1 of 3 breaks caught)"), r.err)
    }

    @Test
    fun `the run's --env values reach a flow's and a scenario's baseline and breaks`() {
        // `${'$'}` writes a literal `${U}` into the flow text, so `--env U=ada` fills it in at run
        // time rather than Kotlin's string template.
        val flow = flow(tmp, "shop/flows/envlogin.ds", "# app: com.example.shop\nlaunchApp\nfill id=username \"${'$'}{U}\"\nclick \"Sign in\"\ncheck id=title \"Welcome, ${'$'}{U}\"")
        flow(tmp, "shop/project.json", """{"defaultRuns": [{"scenario": "env"}]}""")
        flow(tmp, "shop/scenarios/env.json", """{"name": "Env", "steps": ["flows/envlogin.ds"]}""")
        // The second path is the project folder ("shop/flows/.."), whose defaultRuns entry runs
        // the "env" scenario around the same flow.
        for ((path, score) in listOf(flow.path to "envlogin: score 100% (1 of 1 breaks caught)", flow.parent + "/.." to "scenario Env: score 100%")) {
            val r = mutate(path, "--mutate-max", "1", "--env", "U=ada")
            assertEquals(0, r.code, r.err)
            assertTrue(r.err.contains(score), r.err)
        }
    }

    @Test
    fun `validator - --mutate with --coverage or --retries is a usage error`() {
        for ((flag, message) in listOf(listOf("--coverage") to "--coverage can't be combined with --mutate",
            listOf("--retries", "1") to "--retries can't be combined with --mutate")) {
            // Both combinations are rejected with code 2 and the usage text.
            val r = ds(tmp, "run", "examples/flows/login.ds", "--mutate", *flag.toTypedArray())
            assertEquals(2, r.code, r.err)
            assertTrue(r.err.contains(message) && r.err.contains("Usage:"), r.err)
        }
    }
}
