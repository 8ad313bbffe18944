package app.zephyr

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Runs are grouped by their ordered list of unit names. Queues are registered in order of each
 * group's lowest index, so takeNext prefers the earliest group.
 */
internal class SuiteScheduler(runs: List<RunAssignment>) {
    private val queuesByUnit = LinkedHashMap<String, MutableList<ConcurrentLinkedQueue<RunAssignment>>>()
    val planned: List<FlowItem>

    init {
        val items = LinkedHashMap<String, FlowItem>()
        // Runs with the same units share one queue, registered under each of those units.
        runs.sortedBy { it.index }
            .groupBy { it.sessions.map(FlowItem::name) }
            .values.forEach { assignments ->
                val queue = ConcurrentLinkedQueue(assignments)
                // All runs in a group share the same unit names, so the first run's sessions stand
                // for the whole group.
                assignments.first().sessions.forEach { session ->
                    items.putIfAbsent(session.name, session)
                    queuesByUnit.getOrPut(session.name) { mutableListOf() }.add(queue)
                }
            }
        planned = items.values.toList()
    }

    /**
     * Returns null only when every queue registered for this unit is empty or the unit is unknown.
     */
    fun takeNext(session: FlowItem): RunAssignment? =
        queuesByUnit[session.name].orEmpty().firstNotNullOfOrNull { it.poll() }

    // Drains every queue and returns what was left, in index order.
    fun remaining(): List<RunAssignment> =
        queuesByUnit.values.flatten().distinct()
            .flatMap { generateSequence { it.poll() } }
            .sortedBy { it.index }
}
