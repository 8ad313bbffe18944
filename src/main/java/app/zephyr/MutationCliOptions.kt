/*
 * Holds the mutation-run options. It loads ignore rules from an explicit file or from the project,
 * parses budget text, and filters breaks by step or by unit.
 */
package app.zephyr

import app.zephyr.MutationKind.MutationChannel
import java.io.File

data class MutationCliOptions(
    val maxMutants: Int = 20,
    val budgetMs: Long? = null,
    val minScore: Int? = null,
    val channels: Set<MutationChannel> = MutationChannel.entries.toSet(),
    private val breakUnits: Set<String>? = null,
    private val breakSteps: Set<Int>? = null,
    private val ignoreFile: String? = null,
    val ignore: ExclusionSet = ExclusionSet.empty(),
    val split: MutationSplit = MutationSplit.SPLIT,
    val partOfSeveral: Boolean = false,
) {

    /**
     * Returns a copy with the ignore rules loaded. An explicit file wins, a project directory
     * comes next, and otherwise this instance is returned unchanged.
     */
    fun withIgnoreFile(project: File): MutationCliOptions {
        val data = try {
            val explicit = ignoreFile
            when {
                explicit != null -> IgnoreFileParser.parseFile(File(explicit))
                project.isDirectory && ArchiveReader.isProject(project) ->
                    IgnoreFileParser.parseProject(project)
                else -> return this
            }
        } catch (error: IllegalArgumentException) {
            // Parse errors are rethrown as argument errors, prefixed with --mutate-ignore when a
            // file was given and with mutation-ignore.json otherwise.
            val label = ignoreFile?.let { "--mutate-ignore" } ?: "mutation-ignore.json"
            throw CliArgumentException("$label: ${error.message}")
        }
        return copy(ignore = toExclusionSet(data))
    }

    /**
     * When break steps are set they alone decide and break units are ignored; with neither set,
     * every break is allowed.
     */
    fun isBreakAllowed(step: Int, unit: String): Boolean = when {
        breakSteps != null -> step in breakSteps
        breakUnits != null -> unit in breakUnits
        else -> true
    }

    companion object {
        fun toExclusionSet(data: IgnoreFileData): ExclusionSet = ExclusionSet(
            assertions = data.assertions.toSet(),
            waits = data.waits.toSet(),
            interactions = data.interactions.toSet(),
        )

        fun parseBudgetMs(text: String): Long? {
            // Accepts digits with an optional ms, s, m or h suffix. For example, "90s" gives 90 ×
            // 1000 = 90000, a bare number counts as milliseconds, and zero or unparsable text
            // gives null.
            val match = Regex("""(\d+)(ms|s|m|h)?""").matchEntire(text.trim().lowercase()) ?: return null
            val value = match.groupValues[1].toLongOrNull() ?: return null
            return (value * when (match.groupValues[2]) {
                "", "ms" -> 1L
                "s" -> 1_000L
                "m" -> 60_000L
                else -> 3_600_000L
            }).takeIf { it > 0L }
        }
    }
}
