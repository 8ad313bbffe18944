/*
 * Resolves the API token through two injected lookups, so callers and tests supply where values
 * come from. A token that is found is registered with SecretRedaction in a scope that is never
 * closed, so it stays masked for the life of the process.
 */
package ge.devtool.app.testmanagement

import ge.devtool.app.storage.SecretRedaction

/**
 * Finds the API token: DS_ZEPHYR_TOKEN from [env] first, then [fallback]. Blank values count as missing.
 */
class TokenSource(
    private val fallback: () -> String?,
    private val env: (String) -> String?,
) {
    /** The value is kept out of toString so a token never reaches a log by accident. */
    class Token(val value: String) {
        override fun toString(): String = "Token(***)"
    }

    fun resolve(): Token? {
        // Values are trimmed: "  abc " gives "abc". The fallback is called only when the
        // environment gives nothing non-empty.
        val value = env(ENV_VAR)?.trim()?.takeIf { it.isNotEmpty() }
            ?: fallback()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        // Masked in everything printed or written from here on, for the rest of the process.
        SecretRedaction.scope().addSecrets(listOf(value))
        return Token(value)
    }

    companion object {
        const val ENV_VAR = "DS_ZEPHYR_TOKEN"
    }
}
