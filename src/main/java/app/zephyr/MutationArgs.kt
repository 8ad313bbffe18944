package app.zephyr

/** The launch argument that tells the app's UI Mutations library which break to apply. */
object MutationArgs {
    fun entryFor(mutation: Mutation): Pair<String, String> =
        throw NotImplementedError("issue 9: launch argument of the UI Mutations library for a break")
}
