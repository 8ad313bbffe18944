package app.zephyr

/** The breaks planned from a baseline, and the texts on its screens that no check covers. */
data class Expectation(
    val breaks: List<Mutation>,
    val uncheckedTexts: List<String>,
)
