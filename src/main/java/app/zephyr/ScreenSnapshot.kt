package app.zephyr

/**
 * A captured screen: its title, size and the elements on it ([ItemState.lookupEntry]); [path] is
 * where its png was written, relative to the artifact root, null when none was written.
 */
data class ScreenSnapshot(
    val title: String?,
    val width: Int,
    val height: Int,
    val entries: List<Entry>,
    val path: String? = null,
) {
    /**
     * One element on the screen; [bounds] are left, top, right, bottom; [checked] null when not checkable;
     * [desc] its content description, when the driver reads one apart from [label].
     */
    data class Entry(
        val id: String?,
        val label: String?,
        val bounds: List<Int>,
        val enabled: Boolean,
        val role: String?,
        val checked: Boolean? = null,
        val desc: String? = null,
    )
}
