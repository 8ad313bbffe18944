/*
 * Turns a baseline's checks into a capped, ordered list of breaks plus the texts no step reached.
 * instrument walks the active checks and queues hide, disable and text-change breaks into an
 * insertion-ordered map, then sweeps the screens those checks sit on. The first-wins order of that
 * map decides which step each break follows and which breaks survive the limit.
 */
package app.zephyr

/** Plans the breaks of a unit from the checks its baseline placed. */
object Instrumenter {
    /** Command words that act on their element, so disabling it should make the step fail. */
    private val INTERACTIONS = setOf("click", "fill", "type", "select", "toggle", "target", "hover", "drag", "navigate")

    /**
     * At most [MutationContext.limit] breaks, only in the selected channels, none on anything in
     * the exclusions, text breaks keyed through the app's string record.
     *
     * Breaks follow the checks in step order: for each check, its element is hidden, disabled (when
     * the step acts on it and it was enabled) and its text changed (when the record has a key for
     * it); then the other texts of the screens the checks sit on are changed. A target is broken
     * once per operator, at the first step that touches it. The unchecked texts are the texts of
     * those screens that no step touched, ignored ones left out.
     */
    fun instrument(checks: CheckSet, context: MutationContext): Expectation {
        val exclusions = context.exclusions
        val screens = checks.screens.associateBy { it.name }
        // Keyed by operator and target, so a repeated target keeps only its first step; insertion
        // order becomes the numbering order and the order the limit cuts in.
        val planned = LinkedHashMap<Pair<MutationKind, MutationKey>, Int>()

        fun plan(kind: MutationKind, target: String, step: Int) {
            // Unselected channels are dropped before the map, so they neither take a slot nor
            // count toward the limit.
            if (kind.channel !in context.channels) return
            planned.putIfAbsent(kind to MutationKey(kind.channel, target), step)
        }

        fun isIgnoredElement(location: Location): Boolean =
            location.id != null && location.id in exclusions.assertions

        fun isIgnoredText(text: String, key: String?): Boolean =
            text in exclusions.waits || (key != null && key in exclusions.waits)

        fun planText(location: Location, step: Int) {
            val text = location.label?.takeIf { it.isNotBlank() } ?: return
            if (isIgnoredElement(location)) return
            val key = context.strings.keyFor(text) ?: return
            if (!isIgnoredText(text, key)) plan(MutationKind.CHANGE_TEXT, key, step)
        }

        // Excluded checks are removed before both passes, so their elements count neither as
        // touched nor as screens to sweep.
        val active = checks.comparisons.filter { check ->
            check.kind != Verdict.IGNORED && check.id !in exclusions.interactions &&
                check.commandType !in exclusions.interactions
        }
        // The elements the steps touched, for the unchecked texts below.
        val touched = ArrayList<Location>()
        for (check in active) {
            val elements = listOfNotNull(check.locationScope, check.expectedTarget)
            touched += elements
            for (location in elements) {
                val id = location.id
                if (id == null || isIgnoredElement(location)) continue
                plan(MutationKind.HIDE, id, check.insertAfter)
                if (location.enabled && check.commandType in INTERACTIONS) {
                    plan(MutationKind.DISABLE, id, check.insertAfter)
                }
            }
            // A check's text breaks are queued after the hide and disable breaks of all its
            // elements, so a tight limit cuts texts before structural breaks of the same check.
            elements.forEach { planText(it, check.insertAfter) }
        }
        // The other texts on the screens the checks sit on, placed at the first step on that screen.
        val firstStepOnScreen = LinkedHashMap<String, Int>()
        // Only checks with a baseline screen seed the sweep, and the first check per screen fixes
        // the step, e.g. checks at steps 3 and 5 on screen A both map A to 3; unknown screen names
        // add nothing.
        active.forEach { check -> check.baselineRef?.let { firstStepOnScreen.putIfAbsent(it, check.insertAfter) } }
        for ((name, step) in firstStepOnScreen) {
            screens[name]?.locations?.forEach { planText(it, step) }
        }

        // A negative limit becomes 0 and yields no breaks; ids count from m1 in planned order,
        // e.g. a limit of 2 over three planned entries gives m1 and m2.
        val breaks = planned.entries.take(context.limit.coerceAtLeast(0)).mapIndexed { i, (target, step) ->
            Mutation("m${i + 1}", target.first, target.second, MutationSpec(step))
        }

        // A text counts as touched when a step touched its element (by id) or an element showing it.
        val touchedIds = touched.mapNotNull { it.id }.toSet()
        val touchedTexts = touched.mapNotNull { it.label }.toSet()
        // Computed apart from the planned breaks and the limit; a text with no key in the string
        // record can still be listed, since only ignored texts and keys are filtered out.
        val uncheckedTexts = firstStepOnScreen.keys
            .flatMap { screens[it]?.locations.orEmpty() }
            .filterNot { isIgnoredElement(it) || (it.id != null && it.id in touchedIds) }
            .mapNotNull { it.label?.takeIf(String::isNotBlank) }
            .filter { it !in touchedTexts && !isIgnoredText(it, context.strings.keyFor(it)) }
            .distinct()
        return Expectation(breaks, uncheckedTexts)
    }
}
