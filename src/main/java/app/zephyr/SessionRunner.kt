/*
 * Runs a flow node through StepExecutor, either as a meta flow of source refs or as an artifact of
 * events, with an observer reacting to each item's callbacks. Artifact events can recurse into
 * nested meta sessions or nested artifacts, passing a refresh flag down. StatusObserver builds a
 * session per ref in onStart, runs it with runUnit in awaitResult, and reports a UnitOutcome
 * through eventSink in onComplete. Both observers snapshot the shared mutable environment in
 * onStart and restore it on later attempts, so onStart must come before awaitResult for an item.
 */
package app.zephyr

import kotlinx.coroutines.runBlocking

/**
 * By default nothing is cancelled, no watcher context is passed to runUnit, and a null environment
 * turns snapshot and restore into no-ops.
 */
class SessionRunner(
    private val sessionFactory: (FlowSource, String) -> FlowResult,
    private val runUnit: (FlowResult, StepContext?) -> UnitRunResult,
    private val eventSink: (UnitOutcome) -> Unit,
    private val cancelCheck: () -> Boolean = { false },
    private val watchersOf: (FlowMeta) -> StepContext? = { null },
    private val environment: MutableMap<String, String>? = null,
) {

    // Runs the unit's meta flow if it has one, otherwise its artifact; with neither it just continues.
    fun run(unit: FlowNode): StepState? = runBlocking {
        // Meta takes precedence, so a node with both meta and artifact never runs its artifact
        // here.
        if (unit.meta != null) {
            return@runBlocking runSession(unit.meta, StepPlanner.plan(unit.meta.name)).state
        }
        if (unit.artifact != null) {
            // Passing same = true at the top level lets each event's own same flag decide
            // needsRefresh.
            return@runBlocking runArtifact(unit.artifact, same = true).state
        }
        // A node with neither part yields CONTINUE, not null.
        StepState.CONTINUE
    }

    // Each ref becomes one executor item, keyed by its TaskKey and named by its source name.
    private suspend fun runSession(meta: FlowMeta, spec: StepPlan): StepResult = StepExecutor(
        items = meta.refs,
        taskKeyOf = { index, item -> extractTask(index, item) },
        nameOf = { item -> extractName(item) },
        cancelCheck = cancelCheck,
    ).execute(StatusObserver(spec, watchersOf(meta)))

    // The same flag is handed to ArtifactObserver, which combines it with the executor's per-item
    // flag.
    private suspend fun runArtifact(artifact: ArtifactSpec, same: Boolean): StepResult = StepExecutor(
        items = artifact.events,
        taskKeyOf = { index, item -> extractTaskFromArtifact(index, item) },
        nameOf = { item -> extractPath(item) },
        cancelCheck = cancelCheck,
    ).execute(ArtifactObserver(same))

    // Each source is announced as QUEUED with attempt 0 out of maxAttempts.
    private fun emitEvents(
        sources: List<FlowSource>,
        override: StepOverride?,
        maxAttempts: Int = 1,
    ) {
        for (source in sources) {
            eventSink(
                UnitOutcome(
                    unit = source,
                    status = StepStatus.QUEUED,
                    attempts = 0,
                    maxAttempts = maxAttempts,
                    skipReason = override,
                ),
            )
        }
    }


    // toMap gives a separate copy, so later edits to environment do not alter the snapshot.
    private fun copyEnvironment(): Map<String, String>? =
        environment?.toMap()

    private fun restoreEnvironment(saved: Map<String, String>?) {
        val env = environment ?: return
        // Clearing and refilling in place keeps the same map object, so anyone holding environment
        // sees the restored values.
        env.clear()
        if (saved != null) env.putAll(saved)
    }

    private inner class ArtifactObserver(
        private val same: Boolean,
    ) : StepObserver<ArtifactEvent> {

        /**
         * True only when both this observer's same flag and the executor's per-item flag are true;
         * it feeds the nested plan and nested artifact.
         */
        private var needsRefresh = false
        private var savedEnvironment: Map<String, String>? = null

        override suspend fun onSkipped(
            index: Int,
            item: ArtifactEvent,
            override: StepOverride?,
        ) {
            emitEvents(item.sources, override)
        }

        override suspend fun onStart(
            index: Int,
            item: ArtifactEvent,
            same: Boolean,
            attempt: Int,
        ) {
            // For example, a nested artifact run with needsRefresh false sets this to false for
            // all of its events, whatever the executor passes.
            needsRefresh = this.same && same
            savedEnvironment = copyEnvironment()
        }

        override suspend fun awaitResult(
            index: Int,
            item: ArtifactEvent,
            attempt: Int,
            maxAttempts: Int,
        ): Boolean {
            // Retries start again from the environment captured before the first attempt.
            if (attempt > 1) restoreEnvironment(savedEnvironment)
            item.meta?.let { meta ->
                val sessionPlan = StepPlanner.plan(
                    meta.name,
                    item.taskKey,
                    needsRefresh,
                )
                val metaState = runSession(meta, sessionPlan).state
                // A non-null meta state decides the attempt and the artifact is skipped; only
                // STOPPED fails, any other state succeeds.
                if (metaState != null) return metaState != StepState.STOPPED
            }
            // An event with no artifact and no deciding meta state counts as success.
            val deviceArtifact = item.artifact ?: return true
            return runArtifact(deviceArtifact, needsRefresh).state != StepState.STOPPED
        }

        override suspend fun pause(durationMillis: Long) {
            // Thread.sleep blocks the thread that runBlocking runs on instead of suspending.
            Thread.sleep(durationMillis)
        }

        /**
         * Artifact events emit nothing on completion; only skipped events produce outcomes.
         */
        override suspend fun onComplete(
            index: Int,
            item: ArtifactEvent,
            result: StepReport,
        ) = Unit
    }

    private inner class StatusObserver(
        private val spec: StepPlan,
        private val watchers: StepContext?,
    ) : StepObserver<FlowSourceRef> {

        private var session: FlowResult? = null
        private var lastStep: UnitRunResult? = null
        private var savedEnvironment: Map<String, String>? = null

        override suspend fun onSkipped(
            index: Int,
            item: FlowSourceRef,
            override: StepOverride?,
        ) {
            // A skipped ref still reports the attempt limit the executor assigns to its key.
            val maxAttempt = StepExecutor.attemptsOf(item.key)
            emitEvents(listOf(item.source), override, maxAttempt)
        }

        override suspend fun onStart(
            index: Int,
            item: FlowSourceRef,
            same: Boolean,
            attempt: Int,
        ) {
            val summary = StepPlanner.describe(
                item.source.path, item.key, index, same, spec,
            )
            session = sessionFactory(item.source, summary)
            // Cleared so onComplete cannot report the previous item's step.
            lastStep = null
            savedEnvironment = copyEnvironment()
        }

        override suspend fun awaitResult(
            index: Int,
            item: FlowSourceRef,
            attempt: Int,
            maxAttempts: Int,
        ): Boolean {
            // If onStart has not created a session, the attempt fails without calling runUnit.
            val current = session ?: return false
            if (attempt > 1) restoreEnvironment(savedEnvironment)
            val last = runUnit(current, watchers)
            lastStep = last
            // Only PASSED is success; a QUEUED step never ran.
            return last.status == StepStatus.PASSED
        }

        override suspend fun pause(durationMillis: Long) {
            Thread.sleep(durationMillis)
        }

        override suspend fun onComplete(
            index: Int,
            item: FlowSourceRef,
            result: StepReport,
        ) {
            val last = lastStep
            // A runUnit result of SKIPPED makes awaitResult return false, so a non-succeeded
            // report with a SKIPPED last step becomes SKIPPED rather than FAILED; with no step run
            // it is FAILED, while a succeeded report with no step becomes PASSED.
            val status = when {
                result.state != StepState.SUCCEEDED ->
                    if (last?.status == StepStatus.SKIPPED) StepStatus.SKIPPED
                    else StepStatus.FAILED

                else -> last?.status ?: StepStatus.PASSED
            }
            eventSink(
                UnitOutcome(
                    unit = item.source,
                    status = status,
                    attempts = result.attempts,
                    maxAttempts = result.maxAttempts,
                    skipReason = null,
                    continued = result.continued,
                    executed = last,
                ),
            )
        }
    }
}

/**
 * Key and name extractors handed to StepExecutor; the index argument is ignored.
 */
private fun extractTask(
    @Suppress("UNUSED_PARAMETER") index: Int,
    item: FlowSourceRef,
): TaskKey = item.key

private fun extractName(item: FlowSourceRef): String = item.source.name

private fun extractTaskFromArtifact(
    @Suppress("UNUSED_PARAMETER") index: Int,
    item: ArtifactEvent,
): TaskKey = item.taskKey

private fun extractPath(item: ArtifactEvent): String = item.path
