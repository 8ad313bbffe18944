package app.zephyr

/** Launch options of [ItemState.launchAppWith]; [tags] are passed to the app as launch arguments. */
data class RequestOptions(val tags: Map<String, String> = emptyMap()) {
    /** Adds [tags]; on a clash the tag already in these options wins. */
    fun withTags(tags: Map<String, String>): RequestOptions = copy(tags = tags + this.tags)
}
