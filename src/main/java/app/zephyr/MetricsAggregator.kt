package app.zephyr

/** Sums unit timings into a run timing. */
object MetricsAggregator {
    /** Boot time stays null when no unit reported one; the slowest steps of all units are merged, longest first. */
    fun aggregate(timings: List<ResultKind>): ResultKind = ResultKind(
        bootMs = timings.mapNotNull { it.bootMs }.takeIf { it.isNotEmpty() }?.sum(),
        preMs = timings.sumOf { it.preMs },
        phases = ResultKind.Phases(
            setupMs = timings.sumOf { it.phases.setupMs },
            deviceMs = timings.sumOf { it.phases.deviceMs },
            gateMs = timings.sumOf { it.phases.gateMs },
            waitMs = timings.sumOf { it.phases.waitMs },
        ),
        appMs = timings.sumOf { it.appMs },
        steps = timings.sumOf { it.steps },
        retries = timings.sumOf { it.retries },
        slowestSteps = timings.flatMap { it.slowestSteps }.sortedByDescending { it.durationMs },
    )
}
