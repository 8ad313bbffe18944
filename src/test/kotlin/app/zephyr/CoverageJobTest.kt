/*
 * End-to-end checks of --coverage: each test runs the CLI into a temp artifact root and reads the
 * units in coverage.json. The coverage helper turns the last unit's comparisons into
 * step:element@screen strings and its screens into name-to-element-id lists, so the assertions
 * compare plain lists. One test uses the bundled login flow; the other builds a project with four
 * default runs to show how runs of the same scenario and flow end up in units.
 */
package app.zephyr

import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 15: `--coverage` writes coverage.json, per unit the elements its steps touched on each captured screen. */
class CoverageJobTest {
    @TempDir
    lateinit var tmp: File

    /** The last unit's checks as "step:element@screen" and its screens by name, from coverage.json. */
    private fun coverage(flow: String, units: Int = 1): Pair<List<String>, Map<String?, List<String?>>> {
        val out = File(tmp, "out")
        val r = ds(tmp, "run", flow, "--coverage", "--artifact-root", out.path)
        assertEquals(0, r.code, r.err)
        assertTrue(r.err.contains("[coverage] $units unit(s)"), r.err)
        // Only the last unit is returned, so with several units the checks describe the final one;
        // the stderr line first confirms how many units were counted.
        val unit = json(File(out, "coverage.json")).list("units").last().o("coverage")
        // A comparison whose locationScope is missing or not an object yields null, as in login's
        // first step, 1:null@s1.
        val checks = unit.list("comparisons").map { "${it.s("insertAfter")}:${(it["locationScope"] as? JsonObject)?.s("id")}@${it.s("baselineRef")}" }
        return checks to unit.list("screens").associate { it.s("name") to it.list("locations").map { l -> l.s("id") } }
    }

    @Test
    fun `job 15 - login's coverage names the elements each step touched, and without artifact root it isn't written`() {
        val (checks, screens) = coverage("examples/flows/login.ds")
        assertEquals(listOf("1:null@s1", "2:username@s2", "3:password@s3", "4:login_button@s4", "5:title@s5"), checks)
        assertTrue(screens["s4"]!!.containsAll(listOf("login_button", "remember")), "$screens")
        assertEquals(listOf("cart_count", "cart_button", "title", "item_1", "add_1", "offers"), screens["s5"])
        val report = json(File(tmp, "out/coverage.json")).list("units").single()
        assertEquals("login", report.s("name"))
        assertTrue(report["uncheckedTexts"].toString().contains("Remember me"), "$report")

        // Without --artifact-root the run still exits 0 and only logs that coverage was not
        // written; the file is looked for under Cli.root because that is the child's working
        // directory.
        val bare = ds(tmp, "run", "examples/flows/login.ds", "--coverage")
        assertEquals(0, bare.code, bare.err)
        assertTrue(bare.err.contains("[coverage] not written: --coverage needs --artifact-root"), bare.err)
        assertFalse(File(Cli.root, "coverage.json").exists())
    }

    @Test
    fun `job 15 - scenarios sharing a flow keep a unit each, a scenario run again gets its own screens, a desc check names its element`() {
        val project = File(tmp, "shop")
        flow(project, "project.json", """{"defaultRuns": [{"scenario": "again"}, {"scenario": "in"}, {"scenario": "peek"}, {"scenario": "peek"}]}""")
        flow(project, "scenarios/again.json", """{"name": "Again", "steps": ["flows/in.ds"]}""")
        flow(project, "scenarios/in.json", """{"name": "In", "steps": ["flows/in.ds"]}""")
        flow(project, "scenarios/peek.json", """{"name": "Peek", "steps": ["flows/peek.ds"]}""")
        flow(project, "flows/in.ds", "# app: com.example.shop\nlaunchApp\nfill id=username \"ada\"\nclick \"Sign in\"")
        flow(project, "flows/peek.ds", "# app: com.example.shop\nclick id=add_1\ncheck desc=\"Items in cart\"\ncheck id=title")
        // Four default runs give three units: Again and In keep a unit each though both run
        // flows/in.ds, while the two Peek runs end in one.
        val (checks, screens) = coverage(project.path, units = 3)
        assertEquals(listOf("Again › in", "In › in", "Peek › peek"), json(File(tmp, "out/coverage.json")).list("units").map { it.s("name") })
        assertEquals(listOf("1:add_1@s1", "2:cart_count@s2", "3:title@s2"), checks)
        assertEquals(setOf("s1", "s2"), screens.keys)
        // The second run of Peek saw the cart at 1, then 2: its own screens, not the first run's.
        val peek = json(File(tmp, "out/coverage.json")).list("units").last()
        val counts = peek.o("coverage").list("screens").map { s -> s.list("locations").single { it.s("id") == "cart_count" }.s("label") }
        assertEquals(listOf("1", "2"), counts)
        // The cart count 2 was checked through desc="Items in cart", so it must not be listed
        // among the unchecked texts.
        assertFalse(peek["uncheckedTexts"].toString().contains("\"2\""), "$peek")
    }
}
