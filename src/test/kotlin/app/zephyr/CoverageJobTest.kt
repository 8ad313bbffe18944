package app.zephyr

import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Issue 9: `--coverage` writes coverage.json, per unit the elements its steps touched on each captured screen. */
class CoverageJobTest {
    @TempDir
    lateinit var tmp: File

    /** The unit's checks as "step:element@screen" and its screens by name, from coverage.json. */
    private fun coverage(flow: String): Pair<List<String>, Map<String?, List<String?>>> {
        val out = File(tmp, "out")
        val r = ds(tmp, "run", flow, "--coverage", "--artifact-root", out.path)
        assertEquals(0, r.code, r.err)
        assertTrue(r.err.contains("[coverage] 1 unit(s)"), r.err)
        val unit = json(File(out, "coverage.json")).list("units").single().o("coverage")
        val checks = unit.list("comparisons").map { "${it.s("insertAfter")}:${(it["locationScope"] as? JsonObject)?.s("id")}@${it.s("baselineRef")}" }
        return checks to unit.list("screens").associate { it.s("name") to it.list("locations").map { l -> l.s("id") } }
    }

    @Test
    fun `job 15 - login's coverage names the elements each step touched, and without artifact root it isn't written`() {
        val (checks, screens) = coverage("examples/flows/login.ds")
        assertEquals(listOf("1:null@null", "2:username@s1", "3:password@s2", "4:login_button@s3", "5:title@s4"), checks)
        assertTrue(screens["s3"]!!.containsAll(listOf("login_button", "remember")), "$screens")
        assertEquals(listOf("cart_count", "cart_button", "title", "item_1", "add_1", "offers"), screens["s4"])
        val report = json(File(tmp, "out/coverage.json")).list("units").single()
        assertEquals("login", report.s("name"))
        assertTrue(report["uncheckedTexts"].toString().contains("Remember me"), "$report")

        val bare = ds(tmp, "run", "examples/flows/login.ds", "--coverage")
        assertEquals(0, bare.code, bare.err)
        assertTrue(bare.err.contains("[coverage] not written: --coverage needs --artifact-root"), bare.err)
        assertFalse(File(Cli.root, "coverage.json").exists())
    }

    @Test
    fun `placement - a step's check sits on the screen before it, a wait's after it, a screen repeated in a row is kept once`() {
        val flow = flow(tmp, "wait.ds", """
            # app: com.example.shop
            launchApp
            fill id=username "ada"
            click "Sign in"
            wait id=cart_button
            check id=title "Welcome, ada"
            """)
        val (checks, screens) = coverage(flow.path)
        assertEquals(listOf("1:null@null", "2:username@s1", "3:login_button@s2", "4:cart_button@s3", "5:title@s3"), checks)
        assertEquals(setOf("s1", "s2", "s3"), screens.keys)
        assertFalse("cart_button" in screens["s2"]!!, "$screens")
    }
}
