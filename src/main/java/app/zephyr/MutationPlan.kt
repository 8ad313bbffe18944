/*
 * Maps on-screen text to the app's string key for planning text breaks; both built-in plans give
 * no keys.
 */
package app.zephyr

/**
 * The app's string catalogue as text breaks need it: it maps a text shown on screen to the app's
 * string key. A text with no key gets no text break.
 */
interface MutationPlan {
    /**
     * Returns null when the text has no string key, and then no text break is planned for it.
     */
    fun keyFor(text: String): String?

    companion object {
        // NONE and UNSUPPORTED answer keyFor identically; only toString tells them apart, showing
        // why no text had a key.
        private val NONE = object : MutationPlan {
            override fun keyFor(text: String): String? = null

            override fun toString(): String = "MutationPlan.none"
        }

        private val UNSUPPORTED = object : MutationPlan {
            override fun keyFor(text: String): String? = null

            override fun toString(): String = "MutationPlan.unsupported"
        }

        /** No string record was read: no texts have keys. */
        fun none(): MutationPlan = NONE

        /** The platform keeps no string record (iOS): no texts have keys. */
        fun unsupported(): MutationPlan = UNSUPPORTED
    }
}
