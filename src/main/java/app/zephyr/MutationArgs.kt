/*
 * Builds the single launch-argument pair that activates one mutation in the app.
 */
package app.zephyr

/**
 * The launch argument that tells the app's UI Mutations library which break to apply:
 * `ds.mutation=<mutation id>:<operator>:<target>`, where the operator is `hide` or `disable` (the
 * target is an element's resource id) or `text` (the target is a string key of the app's string
 * record). The app reports the breaks it applied in files/ds-mutations/applied.json (see
 * [DeviceConfig.appliedSince]).
 */
object MutationArgs {
    const val KEY = "ds.mutation"

    /**
     * Example: id "m7", operator HIDE, target "btn_ok" gives ("ds.mutation", "m7:hide:btn_ok").
     */
    fun entryFor(mutation: Mutation): Pair<String, String> =
        KEY to "${mutation.mutationId}:${operatorName(mutation.operator)}:${mutation.key.target}"

    /**
     * The argument name is written here rather than taken from MutationKind.label: CHANGE_TEXT's
     * label is "change text", while the argument needs "text". The exhaustive when stops a new
     * operator from compiling until it is named here.
     */
    private fun operatorName(kind: MutationKind): String = when (kind) {
        MutationKind.HIDE -> "hide"
        MutationKind.DISABLE -> "disable"
        MutationKind.CHANGE_TEXT -> "text"
    }
}
