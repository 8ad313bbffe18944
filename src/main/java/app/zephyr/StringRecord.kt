package app.zephyr

/**
 * The app's string record, files/ds-mutations/strings.json, written by the UI Mutations library
 * when the app is launched with `ds.recordStrings=1`.
 */
class StringRecord(private val keysByText: Map<String, String>) : MutationPlan {
    override fun keyFor(text: String): String? = keysByText[text]

    companion object {
        /** The record in [raw], or null when it isn't a valid record. */
        fun parse(raw: String): StringRecord? =
            throw NotImplementedError("issue 9: parse the UI Mutations library's strings.json record")
    }
}
