package app.zephyr

/** Target platform for a CLI run: a single platform or both. */
enum class Platform(val targets: List<DeviceKind>, val cliName: String) {
    ANDROID(listOf(DeviceKind.ANDROID), "android"),
    IOS(listOf(DeviceKind.IOS), "ios"),
    BOTH(listOf(DeviceKind.ANDROID, DeviceKind.IOS), "both");

    /**
     * True only for BOTH, the sole entry with two targets.
     */
    val isMultiTarget: Boolean get() = targets.size > 1
    // The only target; throws for multi-target platforms such as BOTH.
    val singleTarget: DeviceKind get() = targets.single()

    companion object {
        fun parse(value: String): Platform {
            val normalized = value.lowercase()
            // Input is lowercased first, so "IOS" and "Ios" match. Unknown values throw with the
            // usage text.
            return entries.firstOrNull { it.cliName == normalized }
                ?: throw CliArgumentException("--platform must be one of: android, ios, both.\n${RunArgsParser.usage()}")
        }
    }
}
