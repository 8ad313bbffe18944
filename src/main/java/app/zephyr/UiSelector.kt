/*
 * Parses and prints element selectors, and picks one from a page's fields when none is written.
 */
package app.zephyr

/** An element selector: `id=<id>`, `text="<text>"` (or a bare quoted string) or `desc="<description>"`. */
internal data class UiSelector(val kind: String, val value: String) {
    override fun toString(): String = if (kind == "id") "id=$value" else "$kind=\"$value\""

    companion object {
        /**
         * A quoted value may hold spaces and an unquoted one may not; e.g. text="Sign in" parses,
         * but text=Sign in does not. The greedy group runs up to the last quote.
         */
        private val form = Regex("""^(id|text|desc)=(?:"(.*)"|(\S+))$""")

        /** The selector of [page]: the one written, else its id, description or text. */
        fun of(page: Page): UiSelector {
            // A written selector wins and must parse; a blank one falls through to the page's
            // fields.
            page.selector?.takeIf { it.isNotBlank() }?.trim()?.let { raw ->
                return parseOrNull(raw) ?: throw IllegalArgumentException(
                    "unknown selector `$raw` (use id=..., text=\"...\" or desc=\"...\")",
                )
            }
            // Fallback order: id, then resourceId, then contentDesc, then text, name and hint.
            return (page.id ?: page.resourceId)?.let { UiSelector("id", it) }
                ?: page.contentDesc?.let { UiSelector("desc", it) }
                ?: (page.text ?: page.name ?: page.hint)?.let { UiSelector("text", it) }
                ?: throw IllegalArgumentException("empty selector")
        }

        /** [raw] read as a selector, or null when it is none. */
        fun parseOrNull(raw: String): UiSelector? {
            // A bare quoted string is text and is checked before the pattern; a lone quote
            // character is too short and falls through to the pattern.
            if (raw.length >= 2 && raw.startsWith('"') && raw.endsWith('"')) return UiSelector("text", raw.substring(1, raw.length - 1))
            val match = form.matchEntire(raw) ?: return null
            return UiSelector(match.groupValues[1], match.groups[2]?.value ?: match.groupValues[3])
        }
    }
}
