/*
 * Runs a step context's watchers before a command, producing at most one result per watcher. The
 * first step's selector is the trigger, the caller's shows checks it and act runs the remaining
 * steps. A shared tally skips finished watchers and counts runs. Instances come only from create.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

/** The engine's handle for interrupting a running flow: the watchers run before a step goes on. */
class Interruption private constructor() {
    /**
     * Runs each watcher of [context] still watched whose trigger (its first step, `wait <sel>` or
     * `check <sel>`) [shows], before the command [commandId]: its other steps go through [act],
     * which gives a step's error or null, and stop at the first error. One result per run; the run
     * that reaches the tally's cap is the watcher's last.
     */
    fun interrupt(context: StepContext, commandId: String, shows: (Page) -> Boolean, act: (E2eCommand) -> StepError?): List<WatcherRunResult> =
        context.watchers.mapNotNull { watcher ->
            val trigger = when (val first = watcher.steps.first()) {
                is WaitCommand -> first.selector
                is CheckCommand -> first.selector
                else -> null
            }
            // Watchers whose first step is neither a wait nor a check never run, nor do those the
            // tally reports gone.
            if (trigger == null || context.tally.isGone(watcher.name) || !shows(trigger)) return@mapNotNull null
            val started = System.nanoTime()
            val failure = watcher.steps.drop(1).firstNotNullOfOrNull(act)
            // hit is the value count returns after the steps; with a cap of 3, a count of 3 marks
            // the result capped.
            val runs = context.tally.count(watcher.name)
            WatcherRunResult(
                watcherId = watcher.name,
                watcherName = watcher.name,
                label = watcher.label,
                seen = trigger.selector,
                interruptedCommandId = commandId,
                durationMs = (System.nanoTime() - started) / 1_000_000L,
                hit = runs,
                capped = runs >= context.tally.cap,
                failure = failure,
                total = context.tally.cap,
            )
        }

    companion object {
        fun create(): Interruption = Interruption()
    }
}
