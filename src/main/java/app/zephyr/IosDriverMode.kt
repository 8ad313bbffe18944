package app.zephyr

/** How steps reach an iOS app: WebDriverAgent, or the SDK inside the app. */
enum class IosDriverMode { WDA, IN_APP_SDK }
