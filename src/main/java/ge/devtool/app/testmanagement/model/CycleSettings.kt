/*
 * Holds the cycle options of the settings file, with a default for every key, so an empty cycles
 * block is valid.
 */
package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/**
 * The `cycles` block of test-management.json. In AUTO mode a cycle named by [nameTemplate] is reused when one of
 * that name started within [reuseHours], otherwise created; with [splitByModule] each module gets its own. In FIXED
 * mode [fixed] gives the cycle key per Jira project.
 */
@Serializable
data class CycleSettings(
    val mode: CycleMode = CycleMode.AUTO,
    val nameTemplate: String = DEFAULT_NAME_TEMPLATE,
    val reuseHours: Int = 12,
    val splitByModule: Boolean = false,
    val fixed: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * With no branch, the empty {branch} is dropped and expand collapses the spaces, so the
         * name ends with the source.
         */
        const val DEFAULT_NAME_TEMPLATE = "Dev Scenario {date} {source} {branch}"
    }
}
