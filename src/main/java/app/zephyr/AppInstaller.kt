/*
 * Installs the optional shell APK from the drivers folder onto one device with `adb install -r`,
 * and does nothing when that file is absent.
 */
package app.zephyr

import ge.devtool.app.storage.AppPaths
import java.io.File
import kotlin.time.Duration.Companion.minutes

/**
 * Installs the UIAutomator shell app that drives Android devices without the in-app SDK.
 *
 * The shell driver itself needs only the device's own `uiautomator` and `input` tools, so the app
 * is installed only when the tool keeps one ([AppPaths.ANDROID_SHELL_APK] in [AppPaths.driversDir]);
 * without it there is nothing to install.
 */
internal object AppInstaller {
    fun install(serial: String, paths: AppPaths) {
        val apk = File(paths.driversDir, AppPaths.ANDROID_SHELL_APK)
        if (!apk.isFile) return
        // `install -r` replaces an installed copy; adb prints "Success" when the install went through.
        val output = ShellRunner.runChecked(serial, 2.minutes, "install", "-r", apk.absolutePath)
        // Any output line that equals Success after trimming counts; otherwise the
        // IllegalStateException carries the whole adb output, so the install error reaches the
        // caller.
        check(output.lines().any { it.trim() == "Success" }) {
            "installing ${apk.path} on $serial failed: ${output.trim()}"
        }
    }
}
