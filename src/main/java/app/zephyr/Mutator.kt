/*
 * Wraps one mutation and the outcome its block returns into a MutationResult.
 */
package app.zephyr

/** Runs one break: [block] runs the flow with [mutation] active and returns its outcome. */
object Mutator {
    fun withMutation(mutation: Mutation, block: (Mutation) -> ResultDetail): MutationResult =
        MutationResult(mutation, block(mutation))
}
