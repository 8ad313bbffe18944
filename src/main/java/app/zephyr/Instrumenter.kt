package app.zephyr

/** Plans the breaks of a unit from the checks its baseline placed. */
object Instrumenter {
    /**
     * At most [MutationContext.limit] breaks, only in the selected channels, none on anything in
     * the exclusions, text breaks keyed through the app's string record.
     */
    fun instrument(checks: CheckSet, context: MutationContext): Expectation =
        throw NotImplementedError("issue 9: derive the planned breaks from a baseline check set")
}
