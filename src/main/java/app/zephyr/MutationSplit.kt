/*
 * Maps the labels "split" and "each" to modes, and any other label to null.
 */
package app.zephyr

enum class MutationSplit(val label: String) {
    SPLIT("split"),
    EACH("each"),
    ;

    companion object {

        fun fromLabel(label: String): MutationSplit? =
            entries.firstOrNull { it.label == label }
    }
}
