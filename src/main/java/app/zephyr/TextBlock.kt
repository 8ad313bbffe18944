package app.zephyr

/** A titled block of text, optionally labelled; [buildTitle] takes its title from one. */
data class TextBlock(
    val title: String,
    val body: String,
    val label: String? = null,
)
