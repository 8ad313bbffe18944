/*
 * Holds a directory and an artifact prefix for local screenshots.
 */
package app.zephyr

import java.io.File

data class LocalScreenshotTarget(
    val directory: File,
    val artifactPrefix: String,
)
