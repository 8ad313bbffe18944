/*
 * Works out the branch and short commit of the code under test, preferring CI environment
 * variables and falling back to git commands run near the project path. Both the environment
 * lookup and the git runner are constructor parameters, so tests can replace them. Git is only run
 * when no listed variable holds a non-blank value. Any failure leaves the field null rather than
 * raising an error.
 */
package app.zephyr

import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class GitInfoReader(
    private val envReader: (String) -> String?,
    private val runGit: (List<String>, File?) -> String? = Companion::runGit,
) {
    fun resolve(projectPath: File?): Revision {
        // A file path runs git from its parent directory, and a null path passes a null working
        // directory.
        val workingDirectory = projectPath?.let { if (it.isDirectory) it else it.absoluteFile.parentFile }
        // Variables are tried in list order, and only their values lose the prefixes, so
        // "refs/heads/main" becomes "main". On a detached head git prints "HEAD", which is turned
        // into null.
        val branch = firstNonBlankEnv(branchEnvVars)
            ?.removePrefix("refs/heads/")
            ?.removePrefix("origin/")
            ?: runGit(listOf("rev-parse", "--abbrev-ref", "HEAD"), workingDirectory)
                ?.takeUnless { it == "HEAD" }
        val commit = firstNonBlankEnv(commitEnvVars) ?: runGit(listOf("rev-parse", "HEAD"), workingDirectory)
        // A full hash shortens to its first seven characters, and shorter values stay whole.
        return Revision(branch = branch, commit = commit?.take(7))
    }

    /**
     * Null or whitespace-only values are skipped so that the next name in the list is tried.
     */
    private fun firstNonBlankEnv(names: List<String>): String? =
        names.firstNotNullOfOrNull { name -> envReader(name)?.trim()?.takeIf { it.isNotEmpty() } }

    companion object {
        private val branchEnvVars = listOf(
            "GITHUB_HEAD_REF",
            "GITHUB_REF_NAME",
            "CI_COMMIT_REF_NAME",
            "BUILD_SOURCEBRANCHNAME",
            "BITBUCKET_BRANCH",
            "GIT_BRANCH",
        )

        private val commitEnvVars = listOf(
            "GITHUB_SHA",
            "CI_COMMIT_SHA",
            "BUILD_SOURCEVERSION",
            "BITBUCKET_COMMIT",
            "GIT_COMMIT",
        )

        private fun runGit(args: List<String>, workingDirectory: File?): String? =
            try {
                // Bounded so a misbehaving git can't hang this best-effort lookup.
                val output = ProcessRunner.runBlocking(
                    listOf("git") + args,
                    workingDirectory,
                    10.toDuration(DurationUnit.SECONDS),
                )
                // A non-success exit or blank output gives null, as does any exception.
                output.takeIf { it.isSuccess }?.stdout?.trim()?.takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                null
            }
    }
}
