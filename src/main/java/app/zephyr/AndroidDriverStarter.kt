package app.zephyr

import ge.devtool.app.storage.AppPaths

/**
 * Starts the Android driver for a run. When the mode asks for the in-app SDK it tries to launch
 * the app's driver spec; if that fails it falls back to the UIAutomator shell when auto fallback
 * is on, or throws when it is off. Returns a started DriverSession carrying the active backend.
 */
internal class AndroidDriverStarter(
    private val mode: AndroidDriverMode,
    private val autoFallback: Boolean,
    private val logSink: (String) -> Unit,
    private val fallbackSink: (serial: String) -> Unit = { installAppShell(it) },
) {
    fun start(
        serial: String?,
        appId: String?,
        target: LocalScreenshotTarget?,
        commandTimeoutMs: Long?,
    ): ItemState {
        // Only the forced in-app SDK mode tries to launch a driver spec.
        val forcedInApp = mode == AndroidDriverMode.IN_APP_SDK
        // Without forced in-app mode or a serial, no spec is built, so nothing is launched
        // and the shell is used.
        val requestedSpec = if (forcedInApp && serial != null) {
            specFor(serial, appId)
        } else {
            null
        }

        val active = requestedSpec?.let { safeStart(it, target) }
        val backend = requestedSpec?.backend
        val version = requestedSpec?.version
        val backendName = when {
            // The fallback label appears only when an in-app launch was expected on a device and
            // no driver came up.
            active == null && serial != null && forcedInApp ->
                "UIAutomator shell (fallback — requested ${mode.name} unavailable)"
            active == null -> "UIAutomator shell"
            backend == DriverSpec.BACKEND -> "IN_APP_SDK v$version"
            // Other backends are named only when a version is known.
            version != null -> "$backend v$version"
            else -> "device driver (backend unknown)"
        }
        logSink("[android driver] active: $backendName")

        // No driver came up on this device: hand it to the fallback sink.
        if (active == null && serial != null) fallbackSink(serial)

        // The timeout defaults to 10 000 ms.
        return DriverSession(
            deviceSerial = serial,
            screenshotDir = target?.directory,
            screenshotPrefix = target?.artifactPrefix,
            commandTimeoutMs = commandTimeoutMs ?: 10_000L,
            active = active,
        )
    }

    /** Builds the [DriverSpec], using the app id override unless it is blank or `*`. */
    private fun specFor(serial: String, appIdOverride: String?): DriverSpec {
        // A blank value or the wildcard `*` means no override.
        val override = appIdOverride?.takeUnless { it.isBlank() || it == "*" }
        return if (override != null) {
            DriverSpec.of(serial, override, AppPaths.resolved())
        } else {
            DriverSpec.of(serial, AppPaths.resolved())
        }
    }

    /**
     * Launches the spec. On failure it collects the spec's diagnostics recorded since the launch
     * began; with auto fallback off it throws with those lines attached, otherwise it logs the
     * reason and the lines and returns null so the run uses the UIAutomator shell.
     */
    private fun safeStart(spec: DriverSpec, target: LocalScreenshotTarget?): DriverHandle? {
        // This is taken before the launch so that diagnostics from earlier attempts are filtered
        // out. `>=` keeps entries from the same millisecond.
        val startedAtMs = System.currentTimeMillis()
        return try {
            spec.launch { logSink("[android driver] started $it so its in-app SDK can attach") }
        } catch (t: Throwable) {
            val raw = t.message ?: t.javaClass.simpleName
            // Only diagnostics recorded during this launch are relevant.
            val diag = spec.diagnostics?.takeIf { it.timestampMs >= startedAtMs }
            val diagnostics = diag?.let {
                // Artifacts are collected only with a screenshot target, into its directory under
                // its prefix.
                val diagnosticDir = target?.let { d -> diag.collect(d.directory, d.artifactPrefix) }
                diag.lines(diagnosticDir)
            }.orEmpty()
            if (!autoFallback) {
                // Each diagnostic goes on its own indented line of the exception message.
                val detail = diagnostics.joinToString("") { "\n  $it" }
                throw IllegalStateException(
                    "Android driver ${mode.name} could not start and Auto fallback is off: $raw$detail",
                    t,
                )
            }
            // Only the first line of the reason is logged here. The diagnostic lines follow as
            // separate entries.
            logSink(
                "⚠️ The in-app SDK didn't answer, so this run uses UIAutomator instead " +
                    "(slower), because Auto fallback is on (--android-cross-app-fallback off " +
                    "fails the run instead). Add the Dev Scenario SDK to the app, or choose " +
                    "UIAutomator in Settings › Driver to skip this check. " +
                    "Reason: ${raw.lineSequence().first()}",
            )
            diagnostics.forEach { logSink("[android driver] $it") }
            null
        }
    }

    private companion object {
        /** Installs the app shell on the given device from the app paths. */
        private fun installAppShell(serial: String) {
            AppInstaller.install(serial, AppPaths.resolved())
        }
    }
}
