/*
 * Collects one coverage report per flow while runs go on. startSession wraps a PlacementBuilder in
 * a FlowRecorder, whose listener and record feed commands and events into that builder. save turns
 * the builder's checks into a UnitResult and stores it under the flow name. snapshot reads the
 * stored reports under the same lock. A failure while recording or saving stops only that
 * FlowRecorder and is reported through onMessage; the run itself goes on.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand
import java.util.concurrent.CancellationException

class CoverageRecorder(
    private val onMessage: (String) -> Unit = {},
) {
    // Keyed by flow name in insertion order, so a second save for the same name replaces the
    // report but keeps its place; every access locks on this map.
    private val sessions = linkedMapOf<String, UnitResult>()

    fun startSession(flow: FlowResult, driver: ItemState): FlowRecorder = FlowRecorder(flow, PlacementBuilder(flow, driver))

    fun snapshot(): MutationReport = synchronized(sessions) {
        MutationReport(units = sessions.values.toList())
    }

    inner class FlowRecorder internal constructor(
        private val flow: FlowResult,
        private val recorder: PlacementBuilder,
    ) {
        /**
         * Set by runGuarded on the first failure; from then on the listener callbacks and record
         * do nothing.
         */
        private var stopped = false

        val listener: CommandListener =
            object : CommandListener {
                override fun added(command: E2eCommand) {
                    if (!stopped) runGuarded("recording") { recorder.listener.added(command) }
                }

                override fun removed(command: E2eCommand) {
                    if (!stopped) runGuarded("recording") { recorder.listener.removed(command) }
                }
            }

        fun isStopped(): Boolean = stopped

        fun record(event: Artifact) {
            if (stopped) return
            runGuarded("recording") { recorder.onEvent(event) }
        }

        fun save() = runGuarded("saving") { saveSession() }

        private fun saveSession() {
            val checks = recorder.buildResult()
            // Only the unchecked texts are kept from instrumentation; the checks themselves go
            // straight into the report.
            val uncheckedTexts = Instrumenter.instrument(checks, MutationContext(0)).uncheckedTexts
            val report = ReportEncoder.unitResult(flow.name, checks, emptyList(), uncheckedTexts)
            synchronized(sessions) {
                sessions[flow.name] = report
            }
        }

        @Suppress("TooGenericExceptionCaught")
        private fun runGuarded(stage: String, block: () -> Unit) {
            try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                stopped = true
                // Uses the exception's class name when it has no message, so the line is never
                // blank.
                onMessage(
                    "[coverage] ${flow.name}: $stage stopped, the run goes on: ${cause.message ?: cause::class.simpleName}",
                )
            }
        }
    }
}
