package app.zephyr

/** Compiles flow inputs into a per-platform suite. */
class StepSource {
    fun build(request: FlowRequest): FlowSuite =
        throw NotImplementedError("issue 3: compile flows into a suite")
}
