package app.zephyr

/** The kind of device a flow runs on. */
enum class DeviceKind { ANDROID, IOS }
