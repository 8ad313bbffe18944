package app.zephyr

/** How steps reach an Android app: uiautomator over adb shell, or the SDK inside the app. */
enum class AndroidDriverMode { UIAUTOMATOR_SHELL, IN_APP_SDK }
