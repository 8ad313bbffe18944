/*
 * Checks whether a string is a test case key, and extracts the project part of one, using a single
 * anchored pattern.
 */
package ge.devtool.app.e2e.model

/**
 * Test case keys as Zephyr Scale writes them: the Jira project key, "-T" and a number, like "SHOP-T123".
 */
object CaseKeys {
    /**
     * The project part needs at least two characters, starting with an uppercase letter: "AB-T1"
     * matches, while "A-T1" and "ab-T1" do not.
     */
    private val KEY_PATTERN = Regex("^([A-Z][A-Z0-9_]+)-T([0-9]+)$")

    fun isValid(key: String): Boolean = KEY_PATTERN.matches(key)

    /** The project part of a valid key: "SHOP-T123" gives "SHOP". */
    fun projectOf(key: String): String =
        requireNotNull(KEY_PATTERN.matchEntire(key)) { "\"$key\" is not a test case key like PROJ-T123." }
            .groupValues[1]
}
