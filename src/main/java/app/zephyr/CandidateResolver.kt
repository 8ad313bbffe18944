package app.zephyr

object CandidateResolver {
    fun resolve(
        ref: Page,
        list: List<Location>,
        kind: Verdict,
    ): Location? {
        // A selector written as one string (`id=…`, `text="…"`, `desc="…"`, a bare quoted text)
        // is read into its parts first.
        val ref = if (ref.selector != null) fromSelector(ref.selector) ?: ref else ref

        // An explicit id, or a name matched to the labels, decides alone. If nothing matches, the
        // result is null with no further fallback.
        ref.id?.let { return list.firstOrNull { location -> location.id == it } }

        ref.name?.let { return list.firstOrNull { location -> location.label == it } }

        val match = findMatch(ref, list) ?: return null

        if (kind != Verdict.SCOPE) return match

        // For SCOPE, the match keeps its bounds and label but takes the id of the smallest enabled
        // location enclosing it. The match itself qualifies.
        val container = findSmallestEnclosing(match, list) ?: return match

        return match.copy(id = container.id)
    }

    private fun fromSelector(raw: String): Page? {
        val selector = UiSelector.parseOrNull(raw.trim()) ?: return null
        return when (selector.kind) {
            "id" -> Page(id = selector.value)
            "text" -> Page(text = selector.value)
            else -> Page(contentDesc = selector.value)
        }
    }

    private fun findMatch(
        ref: Page,
        list: List<Location>,
    ): Location? {
        // resourceId wins over contentDesc, which wins over text. An exact label match is tried
        // before a substring match.
        val lookupKey = ref.resourceId ?: ref.contentDesc ?: ref.text

        // A description is first compared with the elements' own descriptions, where the driver reads them.
        if (ref.resourceId == null && ref.contentDesc != null) {
            list.firstOrNull { it.desc == ref.contentDesc }?.let { return it }
        }

        if (lookupKey != null) {
            return list.firstOrNull { it.label == lookupKey }
                ?: list.firstOrNull { it.label?.contains(lookupKey).orFalse() }
        }

        val nameHint = ref.hint ?: return null

        return list.firstOrNull { it.label?.contains(nameHint).orFalse() }
    }

    private fun findSmallestEnclosing(location: Location, list: List<Location>): Location? {
        val matchBounds = location.bounds ?: return null

        return list
            .mapNotNull { ancestor ->
                val bounds = ancestor.bounds ?: return@mapNotNull null

                val ok = ancestor.enabled && contains(bounds, matchBounds)

                if (ok) ancestor to area(bounds) else null
            }
            .minByOrNull(Pair<Location, Long>::second)
            ?.first
    }

    private fun contains(
        outer: Bounds,
        inner: Bounds,
    ): Boolean {
        return outer.left <= inner.left &&
            outer.top <= inner.top &&
            outer.right >= inner.right &&
            outer.bottom >= inner.bottom
    }

    private fun area(bounds: Bounds): Long {
        // Widened to Long before multiplying so large bounds cannot overflow Int.
        return (bounds.right - bounds.left).toLong() * (bounds.bottom - bounds.top)
    }

    private fun Boolean?.orFalse(): Boolean {
        return this ?: false
    }
}
