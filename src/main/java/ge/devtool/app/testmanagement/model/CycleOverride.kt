/*
 * Lets the command line pick a cycle key per project ahead of the settings; cycleFor returns null
 * to leave the choice to the settings.
 */
package ge.devtool.app.testmanagement.model

/**
 * The cycle chosen on the command line (`--zephyr-cycle`), which wins over the settings for the projects it names.
 */
sealed class CycleOverride {
    /** The cycle key for [projectKey], or null when the settings decide. */
    abstract fun cycleFor(projectKey: String): String?

    /** One cycle for every project. */
    data class All(val key: String) : CycleOverride() {
        // Never null, so an All override also turns off module splitting for every project.
        override fun cycleFor(projectKey: String): String = key
    }

    /** A cycle per Jira project key; other projects use the settings. */
    data class PerProject(val map: Map<String, String>) : CycleOverride() {
        override fun cycleFor(projectKey: String): String? = map[projectKey]
    }
}
