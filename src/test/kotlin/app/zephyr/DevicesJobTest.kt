/*
 * End-to-end checks of multi-device runs: three short flows are split or copied across listed
 * devices, the bundled examples test retries and fail-fast, and bad device options are rejected.
 * Each run's online devices come from DS_ADB_DEVICES through ds, and the per-serial state files
 * under tmp/state count how many launches each device saw. run.json rows, flattened by runFlows
 * into flow@serial:STATUS, show which flow ran where and how it ended.
 */
package app.zephyr

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 7 and 8: several devices, retries and fail-fast. */
class DevicesJobTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Three online serials, so a test can list two and show the third stays idle.
     */
    private val three = "emulator-5554,emulator-5556,emulator-5558"

    /** Three short passing flows. */
    private fun flows(): File = File(tmp, "flows").apply {
        for (n in listOf("one", "two", "three")) flow(this, "$n.ds", "# title: $n\nlaunchApp com.example.shop\ncheck id=login_button \"Sign in\"")
    }

    /**
     * A device that never ran anything has no state file, which counts as zero launches instead of
     * failing the read.
     */
    private fun launches(serial: String) =
        File(tmp, "state/android-$serial.json").takeIf { it.exists() }?.let { device(tmp, serial).list("launches").size } ?: 0

    @Test
    fun `job 7 - devices share the runs with split and each run everything with all`() {
        val dir = flows()
        val split = File(tmp, "split")
        val r = ds(tmp, "run", dir.path, "--devices", "emulator-5554,emulator-5556", "--shard-split", "--artifact-root", split.path, devices = three)
        assertEquals(0, r.code, r.err)
        val shared = runFlows(split)
        // Split runs each of the three flows once on one of the two devices; ids are sorted so the
        // check doesn't depend on row order.
        assertEquals(listOf("one", "three", "two"), shared.map { it.substringBefore('@') }.sorted())
        assertEquals(setOf("emulator-5554", "emulator-5556"), shared.map { it.substringAfter('@').substringBefore(':') }.toSet())
        assertEquals(3, launches("emulator-5554") + launches("emulator-5556"))

        val all = File(tmp, "all")
        val a = ds(tmp, "run", dir.path, "--devices", "emulator-5554,emulator-5556", "--shard-all", "--artifact-root", all.path, devices = three)
        assertEquals(0, a.code, a.err)
        // With --shard-all each listed device runs all three flows, giving 3 + 3 rows.
        val each = runFlows(all).groupBy { it.substringAfter('@').substringBefore(':') }.mapValues { it.value.size }
        assertEquals(mapOf("emulator-5554" to 3, "emulator-5556" to 3), each)
        assertEquals(0, launches("emulator-5558"), "an unlisted device runs nothing")
    }

    @Test
    fun `job 8 - a failed item runs again, then fail-fast skips the rest`() {
        val out = File(tmp, "out")
        val r = ds(tmp, "run", "examples/flows", "--retries", "1", "--fail-fast", "--artifact-root", out.path)
        assertEquals(1, r.code, r.err)
        // broken fails on its first run and its one retry, so fail-fast marks the two later flows
        // SKIPPED with zero attempts.
        assertEquals(listOf("broken@emulator-5554:FAILED", "cart@emulator-5554:SKIPPED", "login@emulator-5554:SKIPPED"), runFlows(out))
        val flows = json(File(out, "run.json")).list("flows")
        assertEquals(listOf("2", "0", "0"), flows.map { it.s("itemAttempts") })
        assertEquals("--fail-fast: broken failed", flows[1].s("skipReason"))
        assertEquals(2, launches("emulator-5554"), "broken ran twice, cart and login never")
        assertTrue(r.err.contains("[retry] broken on android emulator-5554: attempt 2 of 2"), r.err)
    }

    @Test
    fun `devices - the first N online devices, passing runs are not retried, bad device lists exit 2`() {
        val dir = flows()
        val out = File(tmp, "out")
        // --shard-split 2 without --devices takes the first two of the three online serials, 5554
        // and 5556.
        val r = ds(tmp, "run", dir.path, "--shard-split", "2", "--retries", "2", "--artifact-root", out.path, devices = three)
        assertEquals(0, r.code, r.err)
        val run = json(File(out, "run.json"))
        assertEquals(listOf("emulator-5554", "emulator-5556"), run.list("sessions").map { it.s("deviceSerial") })
        assertEquals(listOf("1", "1", "1"), run.list("flows").map { it.s("itemAttempts") })
        assertEquals(3, launches("emulator-5554") + launches("emulator-5556"))
        assertFalse(r.err.contains("[retry]"), r.err)

        // Each bad option set must exit 2 with its own message, while a failing flow exits 1.
        val cases = mapOf(
            listOf("--devices", "emulator-5554,emulator-9999") to "not online: emulator-9999",
            listOf("--shard-all", "4") to "requested 4 device(s)",
            listOf("--device", "emulator-5554", "--devices", "emulator-5554,emulator-5556") to "--device cannot be combined with --devices",
            listOf("--devices", "emulator-5554,emulator-5554") to "more than once",
            listOf("--retries", "-1") to "--retries",
        )
        for ((args, message) in cases) {
            val bad = ds(tmp, "run", dir.path, *args.toTypedArray(), devices = three)
            assertEquals(2, bad.code, "$args: ${bad.err}")
            assertTrue(bad.err.contains(message), bad.err)
        }
    }
}
