/*
 * Tests the mutation rules without a device. A fixed CheckSet of seven steps over two screen
 * baselines, plus a StringRecord, goes into Instrumenter.instrument, and the resulting breaks are
 * flattened to "id OPERATOR target step" strings. The scoring half builds MutationResult,
 * UnitResult and ReportBuilder values by hand, then checks their verdicts, the rendered report and
 * SuiteMutationRunner.exitCode. The expected lists fix both the order and the numbering of the
 * breaks.
 */
package app.zephyr

import app.zephyr.MutationKind.MutationChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules of the mutation check: which breaks a baseline's checks give, and how the breaks' results score. */
class MutationRulesTest {
    /**
     * Only id, label and enabled are set; the two other Location fields stay null.
     */
    private fun el(id: String?, label: String? = null, enabled: Boolean = true) = Location(id, label, null, enabled, null)

    /**
     * The assertion id is "f-<step>", the form that an interactions exclusion such as "f-3"
     * matches.
     */
    private fun at(step: Int, type: String, e: Location?, screen: String?, kind: Verdict = Verdict.SELECTOR) =
        Assertion("f-$step", step, kind, e, screen, type, 1, null, "")

    private val username = el("username")
    private val help = el("help", "Help", enabled = false)
    private val signIn = el("login_button", "Sign in")
    private val title = el("title", "Welcome, ada")
    /**
     * Step 1 has no element, and step 7 is IGNORED, so neither yields a break. Step 6 repeats the
     * sign-in click, so it adds nothing because breaks are derived once per target. help is
     * disabled, so it gets HIDE but no DISABLE.
     */
    private val checks = CheckSet(
        "f",
        listOf(
            at(1, "launchApp", null, null, Verdict.UNKNOWN), at(2, "fill", username, "s1", Verdict.TARGET),
            at(3, "click", help, "s1"), at(4, "click", signIn, "s1"), at(5, "check", title, "s2"),
            at(6, "click", signIn, "s1"), at(7, "fill", el("password"), "s1", Verdict.IGNORED),
        ),
        listOf(
            Baseline("s1", null, 1080, 1920, listOf(username, el("password"), el("remember", "Remember me"), signIn, help)),
            Baseline("s2", null, 1080, 1920, listOf(el("count", "0"), el("cart_button", "Cart"), title)),
        ),
    )
    /**
     * Only ids with an entry here get CHANGE_TEXT: username and help have none. The `!!` fails the
     * test at once if the JSON does not parse.
     */
    private val strings = StringRecord.parse(
        """{"login_button": "Sign in", "title": "Welcome, %s", "remember": "Remember me", "cart_button": "Cart", "count": "%d"}""",
    )!!

    /**
     * Returns the break strings paired with the uncheckedTexts. By default it allows up to 20
     * breaks on every channel with no exclusions.
     */
    private fun plan(limit: Int = 20, channels: Set<MutationChannel> = MutationChannel.entries.toSet(), ignore: ExclusionSet = ExclusionSet()) =
        Instrumenter.instrument(checks, MutationContext(limit, channels, ignore, strings))
            .let { e -> e.breaks.map { "${it.mutationId} ${it.operator} ${it.key.target} ${it.plan.unitIndex}" } to e.uncheckedTexts }

    @Test
    fun `derivation - per check hide, disable when acted on and enabled, text through the record, once per target, then the screens' texts`() {
        val (breaks, unchecked) = plan()
        assertEquals(
            listOf(
                "m1 HIDE username 2", "m2 DISABLE username 2", "m3 HIDE help 3", "m4 HIDE login_button 4", "m5 DISABLE login_button 4",
                "m6 CHANGE_TEXT login_button 4", "m7 HIDE title 5", "m8 CHANGE_TEXT title 5", "m9 CHANGE_TEXT remember 2", "m10 CHANGE_TEXT cart_button 5",
            ),
            breaks,
        )
        // These are the labels of screen elements that no check covers. help's "Help" is left out
        // because step 3 checks it.
        assertEquals(listOf("Remember me", "0", "Cart"), unchecked)
        // The limit keeps the first breaks in derivation order.
        assertEquals(listOf("m1 HIDE username 2", "m2 DISABLE username 2", "m3 HIDE help 3"), plan(limit = 3).first)
        // Only TEXT-channel breaks remain, and they are numbered again from m1.
        assertEquals(listOf("m1 CHANGE_TEXT login_button 4", "m2 CHANGE_TEXT title 5"), plan(limit = 2, channels = setOf(MutationChannel.TEXT)).first)
    }

    @Test
    fun `exclusions - ignored elements, texts or string keys and interactions by command or step get no break and are not unchecked`() {
        val ignore = ExclusionSet(assertions = setOf("login_button"), waits = setOf("Remember me", "title"), interactions = setOf("fill", "f-3"))
        val (breaks, unchecked) = plan(ignore = ignore)
        // login_button is excluded as an assertion and "title" as a string key, so m4 to m6 and
        // title's text break go. Title's HIDE stays. "fill" drops both username breaks, "f-3"
        // drops help's, and "Remember me" drops its text break.
        assertEquals(listOf("m1 HIDE title 5", "m2 CHANGE_TEXT cart_button 5"), breaks)
        // Once step 3 is excluded, help counts as unchecked, so "Help" appears here and "Remember
        // me" does not.
        assertEquals(listOf("Help", "0", "Cart"), unchecked)
    }

    private fun result(passed: Boolean, command: String? = "f-2", retryable: Boolean = false) =
        MutationResult(Mutation("m1", MutationKind.HIDE, MutationKey(MutationChannel.ELEMENT, "a"), MutationSpec(2)), ResultDetail(passed, command = command, error = "x", retryable = retryable))

    /**
     * A break is caught when the flow fails under it, and missed when the flow still passes.
     */
    private val caught = result(false)
    private val missed = result(true)

    @Test
    fun `score - caught of caught and missed, not applied and launch errors unscored, below the min score exits 1`() {
        assertEquals(
            listOf(BreakVerdict.CAUGHT, BreakVerdict.MISSED, BreakVerdict.NOT_APPLIED, BreakVerdict.ERROR),
            listOf(caught, missed, result(false, retryable = true), result(false, command = null)).map { it.verdict },
        )
        // The unit holds 12 results: 9 caught, 1 missed, 1 not applied and 1 error. The score is 9
        // / (9 + 1) = 90%, and the last two are reported separately.
        val flow = UnitResult("f", checks, List(9) { caught } + missed + result(false, retryable = true) + result(false, command = null), emptyList())
        val report = MutationReport(listOf(flow))
        assertEquals("Mutation check\n  f: 90% (9 of 10 breaks caught, 1 not applied, 1 launch errors)", MutationReportRenderer.render(report))
        // No minimum gives 0, a minimum of 90 equals the score and gives 0, and 91 gives 1.
        assertEquals(listOf(0, 0, 1), listOf(null, 90, 91).map { SuiteMutationRunner.exitCode(report, it) })

        val unscored = UnitResult("g", checks, listOf(result(false, retryable = true)), emptyList())
        // A unit with only not-applied results has no score, so even a minimum of 100 exits 0. A
        // unit error exits 1 even with a minimum of 0.
        assertEquals(0, SuiteMutationRunner.exitCode(MutationReport(listOf(unscored)), 100))
        assertEquals(1, SuiteMutationRunner.exitCode(MutationReport(listOf(unscored.copy(error = "launch failed"))), 0))

        // A scenario scores as a whole: each unit alone would pass or have no score.
        val scenario = ReportBuilder("S", listOf(unscored.copy(results = listOf(caught)), unscored.copy(name = "h", results = listOf(missed))))
        assertEquals(1, SuiteMutationRunner.exitCode(MutationReport(emptyList(), listOf(scenario)), 60))
        // Each unit is listed under the scenario line, indented four spaces.
        assertEquals("Mutation check\n  scenario S: 50% (1 of 2 breaks caught)\n    g: 100% (1 of 1 breaks caught)\n    h: 0% (0 of 1 breaks caught)",
            MutationReportRenderer.render(MutationReport(emptyList(), listOf(scenario))))
    }
}
