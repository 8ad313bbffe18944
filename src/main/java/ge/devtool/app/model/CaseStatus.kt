/*
 * The constants are serialized by their names, so renaming one changes the stored value.
 */
package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * A scenario's result as reported to test management. ABORTED is a run that was stopped; SKIPPED never ran.
 */
@Serializable
enum class CaseStatus {
    PASSED,
    FAILED,
    ABORTED,
    SKIPPED,
}
