/*
 * The project file's `balanced` maps to SPLIT in ArchiveReader.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/**
 * How a run preset uses its devices: SAME runs everything on each device, SPLIT (Balanced) shares
 * the runs out, MANUAL assignments are picked in Dev Scenario.
 */
@Serializable
enum class DeviceMode {
    SAME,
    SPLIT,
    MANUAL,
}
