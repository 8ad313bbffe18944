package app.zephyr

// Ревизия репозитория: ветка и коммит; оба поля могут отсутствовать.
data class Revision(val branch: String? = null, val commit: String? = null)
