/*
 * Turns a flow's commands into assertions. Each command and every nested command is indexed by id,
 * together with its top-level command and that command's 1-based position. Listener callbacks and
 * run events then decide, from the kind the step-action mapper gives, whether an id is recorded.
 * Recording happens at most once per id: it reads or captures a baseline screen, resolves the
 * scope and expected target against that screen's locations, and appends an assertion. The scope
 * from the last SCOPE step is kept so that a later within-scope step can reuse it.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

/**
 * Listens to run events and places checks to build a check set.
 */
internal class PlacementBuilder(
    private val plan: FlowResult,
    private val store: ItemState,
) {
    /**
     * Nested commands share their top-level command's index, so their assertions are inserted
     * after the whole top-level command; if an id occurs twice, the last put wins.
     */
    private val placed: Map<String, Placed> = buildMap {
        plan.commands.forEachIndexed { index, command ->
            withNested(command)
                .forEach { put(it.id, Placed(it, command, index + 1)) }
        }
    }

    private val entries = mutableListOf<Assertion>()

    private val baselines = mutableListOf<Baseline>()

    private var previous: Location? = null

    private val emitted = mutableSetOf<String>()

    private val timestamps = mutableMapOf<String, Long>()

    val listener: CommandListener = object : CommandListener {
        override fun added(command: E2eCommand) = addIfInactive(command.id)

        override fun removed(command: E2eCommand) = addIfActive(command.id)
    }

    fun onEvent(event: Artifact) {
        when (event) {
            is CommandEvent -> addIfInactive(event.commandId)

            is StepFinishedEvent -> {
                event.durationMs?.let { timestamps[event.commandId] = it }

                // A step that finishes with no error is recorded only when its kind is active.
                if (event.error == null) addIfActive(event.commandId)
            }

            else -> Unit
        }
    }

    fun timestampsSnapshot(): Map<String, Long> = timestamps.toMap()

    fun buildResult(): CheckSet = CheckSet(plan.name, entries.toList(), baselines.toList())

    /**
     * An id that is not in the plan has no kind, so it counts as inactive and reaches recordEntry,
     * which then returns without recording it.
     */
    private fun addIfInactive(key: String) {
        if (!statusOf(key)?.active.orFalse()) recordEntry(key)
    }

    private fun addIfActive(key: String) {
        if (statusOf(key)?.active.orFalse()) recordEntry(key)
    }

    private fun statusOf(key: String): Verdict? {
        val placement = placed[key] ?: return null

        return StepActionMapper.toStepAction(placement.command).kind
    }

    private fun recordEntry(key: String) {
        val placement = placed[key] ?: return

        val command = placement.command

        val top = placement.top

        val afterIndex = placement.index

        // This check comes after the lookup, so an unknown id is never marked as emitted; any
        // later event for an id already recorded is ignored.
        if (!emitted.add(key)) return

        val action = StepActionMapper.toStepAction(command)

        val baseline = if (action.kind == Verdict.NO_BASELINE) null else baselineFor(key)

        // Within-scope steps reuse the scope of the last SCOPE step instead of resolving their own
        // selector.
        val scope = if (action.kind == Verdict.WITHIN_SCOPE) {
            previous
        } else {
            action.selector?.let { baseline?.let { b -> CandidateResolver.resolve(it, b.locations, action.kind) } }
        }

        val expectedTarget = action.target?.let { baseline?.let { b -> CandidateResolver.resolve(it, b.locations, action.kind) } }

        if (action.kind == Verdict.SCOPE) previous = scope

        // The take includes the top command itself, so the ordinal is 1-based. For commands [tap,
        // swipe, tap], the second tap has index 3, take(3) holds two taps, and its ordinal is 2.
        val ordinal = plan.commands.take(afterIndex).count { it.commandType == top.commandType }

        entries += Assertion(
            id = key,
            insertAfter = afterIndex,
            kind = action.kind,
            locationScope = scope,
            baselineRef = baseline?.name,
            commandType = top.commandType,
            commandIndex = ordinal,
            expectedTarget = expectedTarget,
            label = if (command !== top) command.commandType else "",
        )
    }

    private fun baselineFor(key: String): Baseline? {
        // A stored screen keyed by plan and command id wins. Only without one is the screen
        // captured now, and a failed capture leaves the assertion without a baseline.
        val session = store.lookupEntry("baseline_${plan.id}_$key") ?: capture("baseline_${plan.id}_$key") ?: return null
        val locations = session.entries.map { entry ->
            Location(
                entry.id,
                entry.label,
                entry.bounds.toBounds(),
                enabled = entry.enabled,
                role = entry.role,
                desc = entry.desc,
            )
        }
        // A screen whose locations equal the latest baseline's reuses that baseline instead of
        // adding a new one named s followed by the next count.
        baselines.lastOrNull()?.takeIf { it.locations == locations }?.let {
            return it
        }
        return Baseline(
            "s${baselines.size + 1}",
            session.title,
            session.width,
            session.height,
            locations,
        ).also(baselines::add)
    }

    /**
     * Captures the screen now under [name] (events arrive while the command waits to run, or just
     * after it finished); null when the driver can't.
     */
    private fun capture(name: String): ScreenSnapshot? = try {
        store.setScreenName(name)
        store.currentSnapshot().also { store.setScreenName(null) }
    } catch (e: UnsupportedOperationException) {
        null
    }

    /** Returns the command followed by all of its nested commands, depth first. */
    private fun withNested(command: E2eCommand): List<E2eCommand> =
        listOf(command) + (NestedCommands.childrenOf(command) ?: emptyList()).flatMap { withNested(it) }

    private fun Boolean?.orFalse(): Boolean = this ?: false

    /**
     * A bounds list of any length other than four gives null bounds, which findSmallestEnclosing
     * skips.
     */
    private fun List<Int>.toBounds(): Bounds? =
        if (size == 4) Bounds(this[0], this[1], this[2], this[3]) else null

    private data class Placed(
        val command: E2eCommand,
        val top: E2eCommand,
        val index: Int,
    )
}
