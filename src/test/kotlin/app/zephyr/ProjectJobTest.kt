/*
 * Runs project folders, presets, bundles and suites check, and verifies the results through exit
 * codes, run.json, device records and error-output banners. A test that must edit project files
 * works on a copy under the temporary folder, so the example folders stay as they are. `zip` packs
 * a folder so a bundle can be given as an archive, and `two` is the device list for the tests that
 * spread runs over two devices.
 */
package app.zephyr

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 10 to 13: project folders (suites, scenarios, profiles), presets, bundles, suites check. */
class ProjectJobTest {
    @TempDir
    lateinit var tmp: File

    /**
     * This is passed as one comma-joined device list and split(',') wherever each device is
     * queried on its own.
     */
    private val two = "emulator-5554,emulator-5556"

    /**
     * Only files get entries, each named relative to `from` with forward slashes via
     * invariantSeparatorsPath, so entry paths look the same on every OS. The closing `use`
     * finishes the archive before the file is returned.
     */
    private fun zip(from: File, to: File): File = to.also {
        ZipOutputStream(it.outputStream()).use { zip ->
            from.walk().filter { f -> f.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(from).invariantSeparatorsPath))
                f.inputStream().use { s -> s.copyTo(zip) }
            }
        }
    }

    private fun copyProject(): File = File(tmp, "project").also { File("examples/project").copyRecursively(it) }

    @Test
    fun `job 10 - a suite runs with the profile's values`() {
        val out = File(tmp, "out")
        val r = ds(tmp, "run", "examples/project", "--suite", "smoke", "--profile", "ada", "--artifact-root", out.path)
        assertEquals(0, r.code, r.err)
        assertEquals(listOf("Sign in"), json(File(out, "run.json")).list("scenarios").map { it.s("name") })
        assertEquals(listOf("sign-in.login@emulator-5554:PASSED"), runFlows(out))
        // The values typed on the device come from the ada profile.
        assertEquals(listOf("ada", "ada-pass"), device(tmp).typed())
    }

    @Test
    fun `job 11 - a same preset runs the suite on each of its devices with its retries`() {
        val out = File(tmp, "out")
        // The "every-phone" preset picks both devices itself, so `devices = two` only makes them
        // available.
        val r = ds(tmp, "run", "examples/project", "--suite", "smoke", "--preset", "every-phone", "--artifact-root", out.path, devices = two)
        assertEquals(0, r.code, r.err)
        assertTrue(r.err.contains("[preset] every-phone · same"), r.err)
        assertEquals(
            listOf("sign-in.login@emulator-5554:PASSED", "sign-in.login@emulator-5556:PASSED"),
            runFlows(out).sorted(),
        )
        // Every flow has the item attempt count of 2 that the preset's retries give.
        assertEquals(setOf("2"), json(File(out, "run.json")).list("flows").map { it.s("itemMaxAttempts") }.toSet())
        // Exactly one launch per device means each ran the suite once and passed at the first
        // attempt.
        for (serial in two.split(',')) assertEquals(1, device(tmp, serial).list("launches").size)
    }

    @Test
    fun `job 12 - a zipped bundle runs its scenarios and chains with its mocks`() {
        val bundle = zip(File("examples/bundle"), File(tmp, "shop-bundle.zip"))
        // Two devices share its runs; its Summer offers scenario checks the text its mocks serve.
        val r = ds(tmp, "run", bundle.path, "--shard-split", "2", devices = two)
        assertEquals(0, r.code, r.out)
        assertTrue(r.err.contains("[bundle] shop-regression · schema v5"), r.err)
        assertTrue(r.err.contains("[mocks] embedded mock server at http://localhost:"), r.err)
        val summary = events(r.out).ofType("RunSummaryEvent").single()
        assertEquals("0", summary.s("failed"))
        // At least five flows passed.
        assertTrue(summary.s("passed")!!.toInt() >= 5, summary.toString())
        // The typed values of both devices are joined, because the run that typed "admin" may be
        // on either one.
        assertTrue(two.split(',').flatMap { device(tmp, it).typed() }.contains("admin"), "Remember me ran as admin")
    }

    @Test
    fun `job 13 - suites check counts the suites and names what is in none`() {
        val r = ds(tmp, "suites", "check", "examples/project")
        // Code 1 here comes from the "Remember me" scenario, which is in no suite.
        assertEquals(1, r.code, r.err)
        // The range [3-9] allows the regression suite to hold anywhere from 3 to 9 items.
        assertTrue(r.out.contains("smoke: 1 items") && Regex("regression: [3-9] items").containsMatchIn(r.out), r.out)
        assertTrue(r.err.contains("scenario Remember me"), r.err)
        val project = copyProject()
        // Each id is wrapped in quotes, so the list's toString, for example ["a", "b"], is a valid
        // JSON array when inserted below.
        val ids = File(project, "scenarios").list()!!.map { "\"${it.removeSuffix(".json")}\"" }
        // Putting every scenario and the one chain into a single suite leaves nothing outside a
        // suite, so the check exits 0.
        File(project, "suites.json").writeText("""[{"name": "all", "scenarios": $ids, "chains": ["shop-journey"]}]""")
        val ok = ds(tmp, "suites", "check", project.path)
        assertEquals(0, ok.code, ok.err)
        assertTrue(ok.out.contains("Every scenario and chain is in a suite."), ok.out)
    }

    @Test
    fun `project - suite, scenario and profile choice, a scenario in no suite switching profile`() {
        val cases = mapOf(
            listOf<String>() to "Pick a suite with --suite NAME. Known: smoke, regression",
            listOf("--suite", "nope") to "No suite named \"nope\"",
            listOf("--scenario", "nope") to "No scenario or chain named \"nope\"",
            listOf("--suite", "smoke", "--scenario", "Sign in") to "can't be combined",
            listOf("--suite", "smoke", "--profile", "nope") to "No profile named \"nope\"",
        )
        for ((args, message) in cases) {
            val r = ds(tmp, "run", "examples/project", *args.toTypedArray())
            assertEquals(2, r.code, "$args: ${r.err}")
            assertTrue(r.err.contains(message), r.err)
        }
        // Remember me is in no suite; its flow switches to the admin profile with use(@profile.admin).
        val r = ds(tmp, "run", "examples/project", "--scenario", "Remember me", "--profile", "ada")
        assertEquals(0, r.code, r.err)
        assertEquals(listOf("admin"), device(tmp).typed())
        assertEquals("true", device(tmp).o("app").o("checked").s("remember"))
    }

    @Test
    fun `project - presets, bundles of another schema and a missing folder are refused`() {
        // Each case is refused with code 2 before any device is used.
        val refused = mapOf(
            listOf("examples/project", "--suite", "smoke", "--preset", "by-hand") to "\"by-hand\" is Manual",
            listOf("examples/project", "--suite", "smoke", "--preset", "nope") to "No run preset named \"nope\"",
            listOf("examples/project", "--suite", "smoke", "--preset", "share-out", "--devices", two) to "--preset sets the devices",
        )
        for ((args, message) in refused) {
            val r = ds(tmp, "run", *args.toTypedArray(), devices = two)
            assertEquals(2, r.code, "$args: ${r.err}")
            assertTrue(r.err.contains(message), r.err)
        }
        for ((file, expected) in listOf("bundle.json" to "expected 5", "manifest.json" to "expected 1")) {
            val dir = File(tmp, file).also { File("examples/bundle").copyRecursively(it) }
            // Only the named file's schemaVersion becomes 9, so each archive fails on exactly one
            // schema. The regex allows any whitespace after the colon.
            File(dir, file).writeText(File(dir, file).readText().replace(Regex("\"schemaVersion\":\\s*\\d+"), "\"schemaVersion\": 9"))
            val r = ds(tmp, "run", zip(dir, File(tmp, "$file.zip")).path)
            assertEquals(2, r.code, r.err)
            assertTrue(r.err.contains("schemaVersion=9") && r.err.contains(expected), r.err)
        }
        // A folder that does not exist gives code 2.
        assertEquals(2, ds(tmp, "suites", "check", File(tmp, "none").path).code)
    }
}
