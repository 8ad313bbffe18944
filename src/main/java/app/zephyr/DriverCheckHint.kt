package app.zephyr

/**
 * Whether the iOS in-app SDK driver falls back to WDA when the SDK doesn't answer, and the
 * suggestion shown when it can't start.
 */
data class DriverCheckHint(val iosAutoFallback: Boolean, val suggestion: String)
