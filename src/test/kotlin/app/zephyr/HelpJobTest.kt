/*
 * Checks that all three help spellings print usage on stdout with exit 0, and that an unparseable
 * --timeout exits 2, naming the option, with usage on stderr.
 */
package app.zephyr

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HelpJobTest {
    @Test
    fun `help prints the usage on stdout and a bad option exits 2 with usage on stderr`() {
        for (word in listOf("help", "--help", "-h")) {
            val result = Cli.run(word)
            assertEquals(0, result.code, word)
            assertTrue(result.out.startsWith("Usage:"), result.out)
        }
        val bad = Cli.run("run", "x.ds", "--timeout", "abc")
        assertEquals(2, bad.code)
        assertTrue(bad.err.contains("--timeout"), bad.err)
        assertTrue(bad.err.contains("Usage:"), bad.err)
    }
}
