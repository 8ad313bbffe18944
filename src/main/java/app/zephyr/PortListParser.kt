package app.zephyr

/** Reads `adb reverse --list` output: one rule a line, `<transport> tcp:<device port> tcp:<host port>`. */
internal object PortListParser {
    /** The host port that device port [appPort] is reversed to, or null when it isn't listed. */
    fun parse(output: String, appPort: Int): Int? =
        output.lineSequence()
            .map { it.trim().split(Regex("\\s+")) }
            // The first token is the transport label (host, UsbFfs, ...), so it is not matched.
            .filter { it.size >= 3 && it[1] == "tcp:$appPort" }
            .firstNotNullOfOrNull { tokens -> tokens[2].takeIf { it.startsWith("tcp:") }?.removePrefix("tcp:")?.toIntOrNull() }
}
