/*
 * Declares no members, so none() and FileArtifactSink differ only in type and in the root that
 * FileArtifactSink carries.
 */
package app.zephyr

import java.io.File

/** Where the engine resolves and stores host files. */
interface ArtifactSink {
    companion object {
        /** A sink that keeps nothing. */
        fun none(): ArtifactSink = object : ArtifactSink {}
    }
}

/** Host files under [root]. */
class FileArtifactSink(val root: File) : ArtifactSink
