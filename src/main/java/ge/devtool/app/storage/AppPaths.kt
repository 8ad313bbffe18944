/*
 * Builds the tool's folder paths under the user's home folder. The getters only compose File
 * objects and never touch the disk.
 */
package ge.devtool.app.storage

import java.io.File

/**
 * Where the tool keeps its own files, under `~/.devscenario`: the driver apps it installs on
 * devices ([driversDir]) and the records of in-app driver launch attempts ([diagnosticsDir]).
 * Folders are created by the code that writes into them.
 */
class AppPaths private constructor(val root: File) {
    /** Driver apps installed on devices, e.g. [ANDROID_SHELL_APK]. */
    val driversDir: File get() = File(root, "drivers")

    /** Records of in-app SDK driver launch attempts, one file per attempt. */
    val diagnosticsDir: File get() = File(root, "diagnostics")

    companion object {
        /** The UIAutomator shell app for Android, installed from [driversDir] when present. */
        const val ANDROID_SHELL_APK = "uiautomator-shell.apk"

        // Reads the user.home system property on every call, and each call returns a new instance.
        fun resolved(): AppPaths = AppPaths(File(System.getProperty("user.home"), ".devscenario"))
    }
}
