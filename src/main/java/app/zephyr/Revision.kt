package app.zephyr

// The repository revision: branch and commit; either may be missing.
data class Revision(val branch: String? = null, val commit: String? = null)
