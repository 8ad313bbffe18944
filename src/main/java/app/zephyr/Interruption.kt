package app.zephyr

/** The engine's handle for interrupting a running flow. */
class Interruption private constructor() {
    companion object {
        fun create(): Interruption = Interruption()
    }
}
