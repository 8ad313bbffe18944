package app.zephyr

/**
 * Collect per-step timing metrics from observable events.
 *
 * Feed ordered [Artifact] values plus runner [addStep] completions, then
 * recover structured rows ([sortedSteps], [getResults]) and the run aggregate
 * ([summarize]). A threshold further emits a [sink] line per slow step
 * as it is observed.
 */
class StepCollector(
    private val sink: (String) -> Unit,
    private val slowThresholdMs: Long = 1500,
) {
    private val results = ArrayList<StepTimingRow>()
    private val steps = ArrayList<UnitTimingRow>()
    /**
     * Keys of steps whose CommandEvent arrived and whose finish or error has not yet been seen.
     */
    private val startedSteps = HashSet<StartedStep>()

    private data class StartedStep(val sessionId: String?, val flowId: String, val commandId: String)

    @Synchronized
    fun onEvent(deviceSerial: String, event: Artifact, sessionId: String?) {
        when (event) {
            is CommandEvent ->
                startedSteps.add(StartedStep(sessionId, event.flowId, event.commandId))
            is StepFinishedEvent -> {
                // Removing the key means a finish or error without a matching start, or repeated
                // for the same step, is dropped and recorded at most once.
                if (startedSteps.remove(StartedStep(sessionId, event.flowId, event.commandId))) {
                    // A step with no label is listed under its command id.
                    val label = event.label
                        ?: event.commandId
                    // A missing duration becomes 0, which stays below any positive threshold, so
                    // such a step is never reported as slow.
                    appendResult(
                        StepTimingRow(
                            unitName = deviceSerial,
                            label = label,
                            durationMs = event.durationMs ?: 0L,
                            timing = MetricsMapper.metricsOf(event),
                        ),
                    )
                }
            }
            is StepErrorEvent -> {
                if (startedSteps.remove(StartedStep(sessionId, event.flowId, event.commandId))) {
                    val label = event.label
                        ?: event.commandId
                    appendResult(
                        StepTimingRow(
                            unitName = deviceSerial,
                            label = label,
                            durationMs = event.durationMs ?: 0L,
                            timing = MetricsMapper.metricsOf(event),
                            failed = true,
                        ),
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * Record one completed step at position [index] with its [label] and
     * [status]; the timing is taken from [error] when it carries one.
     */
    @Synchronized
    fun addStep(index: Int, label: String, status: StepStatus, error: ErrorEvent?) {
        // without a reported timing, start from an empty one
        val timing = error?.timing ?: ResultKind(error?.name)
        steps.add(
            UnitTimingRow(
                index = index,
                unitName = label,
                status = status,
                timing = timing,
            ),
        )
    }

    /** The recorded steps sorted by their index. */
    @Synchronized
    fun sortedSteps(): List<UnitTimingRow> = steps.sortedWith(StepIndexComparator())

    /** All recorded per-step timings, in completion order. */
    @Synchronized
    fun getResults(): List<StepTimingRow> = results.toList()

    /** Aggregate the recorded steps into one result. */
    fun summarize(): ResultKind = MetricsAggregator.aggregate(sortedSteps().map { it.timing })

    /**
     * Only called from the synchronized onEvent, so the sink runs while the lock is held.
     */
    private fun appendResult(row: StepTimingRow) {
        results.add(row)
        // Inclusive check: with the default 1500, a step of exactly 1500 ms is reported.
        if (row.durationMs >= slowThresholdMs) {
            sink(ReportFormatter.formatSlowStep(row))
        }
    }

    private class StepIndexComparator : Comparator<UnitTimingRow> {
        /**
         * sortedWith is stable, so steps sharing an index keep their insertion order.
         */
        override fun compare(first: UnitTimingRow, second: UnitTimingRow): Int = compareValues(first.index, second.index)
    }
}
