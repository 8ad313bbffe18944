/*
 * Runs scenarios with watcher flows and checks the watcher lines in pretty output, run.json's
 * watcherHits and the device log. The second test writes its own watchers and scenario into a
 * copied project, so that failing and unparsable watchers can be added without changing the
 * examples.
 */
package app.zephyr

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Job 21: a scenario's watchers run when their trigger shows, interrupting the step. */
class WatcherJobTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `job 21 - the size guide's watcher closes it before the next step, printed and in run json`() {
        val out = File(tmp, "out")
        val r = ds(tmp, "run", "examples/project", "--scenario", "Size guide", "--pretty", "--artifact-root", out.path)
        assertEquals(0, r.code, r.out + r.err)
        // "(1/8)" marks the watcher's first run out of a cap of eight.
        assertTrue(r.out.contains("⤷ watcher size-guide.watcher.close-size-guide · \"size guide\" · ran · ") && r.out.contains("(1/8)"), r.out)
        val hits = json(File(out, "run.json")).list("flows").flatMap { it.list("watcherHits") }
        // The watcher interrupted the size-guide flow's second step.
        assertEquals(listOf("size-guide.size-guide-2"), hits.map { it.s("interruptedCommandId") })
        assertTrue(device(tmp).list("log").any { it.s("element") == "size_guide_close" }, "the watcher tapped Close")
    }

    @Test
    fun `job 21 - a failing watcher lets the flow go on until its cap, a watcher that doesn't parse is left out`() {
        val project = File(tmp, "project").also { File("examples/project").copyRecursively(it) }
        // This watcher triggers on the title and then clicks an element that does not exist, so
        // every run of it fails.
        flow(project, "flows/tap-missing.ds", "wait id=title\nclick id=nope")
        flow(project, "flows/garbled.ds", "wait id=title\nfrobnicate")
        // Nine check steps give the watcher more chances to trigger than its cap of eight allows.
        flow(project, "flows/nine-checks.ds", "check id=item_1 \"Blue shoes\"\n".repeat(9))
        flow(
            project, "scenarios/watched.json",
            """{"name": "Watched", "steps": ["flows/login.ds", "flows/nine-checks.ds"],
                "watchers": [{"flow": "flows/tap-missing.ds"}, {"flow": "flows/garbled.ds"}]}""",
        )
        // The 200 ms wait timeout keeps each failing watcher click short.
        val r = ds(tmp, "run", project.path, "--scenario", "Watched", "--pretty", "--wait-timeout-ms", "200")
        assertEquals(0, r.code, r.out + r.err)
        assertTrue(r.err.contains("[watcher] \"garbled\" isn't used: doesn't parse"), r.err)
        // Seven watcher runs print the "failed, continuing" line, and the flow still exits 0.
        assertEquals(7, Regex("""⤷ watcher \S+ · ran · \S+ \(\d/8\)\n {3}failed, continuing: """).findAll(r.out).count(), r.out)
        // Once the cap is reached, a warning says the watcher is no longer watched.
        assertTrue(r.out.contains("⚠ watcher watched.watcher.tap-missing · ran 8 times, no longer watched in this run"), r.out)
    }
}
