package app.zephyr

/** A captured screen: its title, size and the elements on it ([ItemState.lookupEntry]). */
data class ScreenSnapshot(
    val title: String?,
    val width: Int,
    val height: Int,
    val entries: List<Entry>,
) {
    /** One element on the screen; [bounds] are left, top, right, bottom. */
    data class Entry(
        val id: String?,
        val label: String?,
        val bounds: List<Int>,
        val enabled: Boolean,
        val role: String?,
    )
}
