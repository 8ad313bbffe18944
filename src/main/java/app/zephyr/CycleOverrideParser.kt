/*
 * Normalises repeated --zephyr-cycle values into one cycle override, or null when every token is
 * blank. A single bare KEY, even repeated, applies to every project, while PROJ=KEY tokens build a
 * per-project map in the order given. Mixing both forms, giving different bare keys or naming two
 * cycles for one project throws CliArgumentException with the usage text appended.
 */
package app.zephyr

import ge.devtool.app.testmanagement.model.CycleOverride

/**
 * Turns the `--zephyr-cycle` tokens into a [CycleOverride].
 */
internal object CycleOverrideParser {

    /**
     * Needs an uppercase letter and then at least one more uppercase letter, digit or underscore,
     * so "S" or "shop" is rejected.
     */
    private val PROJECT_PATTERN = Regex("^[A-Z][A-Z0-9_]+$")

    fun parseCycleOverride(raw: List<String>): CycleOverride? {
        val tokens = raw.asSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (tokens.isEmpty()) return null
        val (pairs, bare) = tokens.partition { it.contains('=') }
        if (pairs.isNotEmpty() && bare.isNotEmpty())
            fail("--zephyr-cycle takes either one KEY for every project or PROJ=KEY per project, not both.")
        if (bare.isNotEmpty()) {
            if (bare.distinct().size > 1)
                fail("--zephyr-cycle KEY was given with different keys; use PROJ=KEY to pick one per project.")
            return CycleOverride.All(bare.first())
        }
        val byPrefix = LinkedHashMap<String, String>()
        for (token in pairs) {
            // The partition guarantees an '=', so the split always yields two parts, and limit 2
            // keeps later '=' in the key: "SHOP=R=1" gives SHOP and "R=1".
            val (rawPrefix, rawKey) = token.split('=', limit = 2).map(String::trim)
            if (!rawPrefix.matches(PROJECT_PATTERN) || rawKey.isEmpty())
                fail("--zephyr-cycle \"$token\": use PROJ=KEY, like SHOP=SHOP-R45.")
            // put returns the earlier key, so repeating SHOP=A is accepted while SHOP=A then
            // SHOP=B fails.
            if (byPrefix.put(rawPrefix, rawKey)?.let { it != rawKey } == true)
                fail("--zephyr-cycle names two cycles for $rawPrefix.")
        }
        return CycleOverride.PerProject(byPrefix)
    }

    private fun fail(message: String): Nothing =
        throw CliArgumentException("$message\n${RunArgsParser.usage()}")
}
