package app.zephyr

/**
 * An element selector: by [id] or [name] alone, else by [resourceId], [contentDesc] or [text]
 * (in that order), else by [hint]; [selector] is a selector given as one string.
 */
data class Page(
    val id: String? = null,
    val name: String? = null,
    val resourceId: String? = null,
    val contentDesc: String? = null,
    val text: String? = null,
    val hint: String? = null,
    val selector: String? = null,
)
