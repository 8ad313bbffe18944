/*
 * plan makes one Planning per call, which indexes the flows by path and looks up the run profile
 * once, then maps each selected run to a node in order. Scenario expansion resolves each flow line
 * by line and carries the active profile from one flow into the next. Chain expansion recurses
 * through nested chains with a path that rejects cycles, and collects mock picks with a visited
 * set.
 */
package app.zephyr

import ge.devtool.app.e2e.engine.commentStart
import ge.devtool.app.model.MockSelection

/**
 * Expands a project's selected runs into [FlowNode]s, resolving profiles, variables and dynamic data.
 *
 * A scenario becomes a [FlowMeta] whose steps are its flow files; a chain becomes an [ArtifactSpec]
 * whose events are its scenarios and nested chains. In each flow a bare `@key` reads the active
 * profile's value, else the dynamic data's, else the project's variable (`@@` is a plain `@`);
 * a `use(@profile.<name>)` line makes that profile the active one for the rest of the scenario. Each
 * scenario starts with the run's profile, so a scenario's units are the same wherever it runs and
 * their ids (`<scenario id>.<flow name>`) name one text.
 */
object RunPlanner {
    /**
     * When profileId is set it must be the id of one of profiles. With dynamic null, only profiles
     * and variables supply values.
     */
    data class Config(
        val profiles: List<Profile>,
        val profileId: String?,
        val variables: Map<String, String>,
        val dynamic: ProjectHandle?,
    )

    private val USE_PROFILE = Regex("""^\s*use\(\s*@profile\.([^)\s]+)\s*\)\s*(//.*)?$""")
    private val KEY = Regex("""@@|(?<![\w@])@([A-Za-z_][A-Za-z0-9_]*)""")

    /**
     * Nodes come back in the order of selectedRuns.
     */
    fun plan(contents: ArchiveContents, selectedRuns: List<RunRef>, config: Config): List<FlowNode> =
        Planning(contents, config).let { planning -> selectedRuns.map(planning::node) }

    private class Planning(private val contents: ArchiveContents, private val config: Config) {
        private val flows = contents.flows.associateBy { it.path }
        /**
         * first throws NoSuchElementException when profileId names no profile; a null profileId
         * leaves no profile active when each scenario starts.
         */
        private val runProfile = config.profileId?.let { id -> config.profiles.first { it.id == id } }

        /**
         * Runs picked at the top level are reported as coming from "the selected runs" in error
         * messages; a chain's cycle path starts with its own id.
         */
        fun node(ref: RunRef): FlowNode = when (ref.kind) {
            RunKind.SCENARIO -> scenario(ref.id, "the selected runs").let { s ->
                FlowNode(id = "flow::${s.id}", name = s.name, kind = RunKind.SCENARIO, meta = meta(s), refs = s.mocks)
            }
            RunKind.CHAIN -> chain(ref.id, "the selected runs").let { c ->
                val spec = spec(c, listOf(c.id))
                FlowNode(id = "chain::${c.id}", name = c.name, kind = RunKind.CHAIN, artifact = spec, refs = picks(c))
            }
        }

        /**
         * A linear scan by id; an unknown id throws, with from naming where the reference was
         * made.
         */
        private fun scenario(id: String, from: String): Scenario =
            contents.scenarios.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("$from names the scenario \"$id\", which the project doesn't have")

        private fun chain(id: String, from: String): Chain =
            contents.chains.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("$from names the chain \"$id\", which the project doesn't have")

        /** [path] holds the ids of the chains being expanded, outermost first, to catch a chain inside itself. */
        private fun spec(chain: Chain, path: List<String>): ArtifactSpec = ArtifactSpec(
            name = chain.name,
            events = chain.steps.map { ref ->
                val from = "chains/${chain.id}.json"
                when (ref.kind) {
                    RunKind.SCENARIO -> ArtifactEvent(meta = meta(scenario(ref.id, from)), path = "scenarios/${ref.id}.json")
                    RunKind.CHAIN -> {
                        // Rejects a chain already on the current expansion path; with path [a, b]
                        // and a step naming a, the message ends "a → b → a". The same chain in two
                        // sibling branches is allowed, since each branch carries its own path.
                        require(ref.id !in path) {
                            "$from: the chain \"${ref.id}\" contains itself (${(path + ref.id).joinToString(" → ")})"
                        }
                        ArtifactEvent(artifact = spec(chain(ref.id, from), path + ref.id), path = "chains/${ref.id}.json")
                    }
                }
            },
        )

        /** The chain's own mock picks, then those of everything it runs, each once. */
        private fun picks(chain: Chain, seen: MutableSet<String> = HashSet()): List<MockSelection> {
            // A chain already visited adds nothing, which ends cycles and keeps a chain reached
            // twice from adding its picks again.
            if (!seen.add(chain.id)) return emptyList()
            val nested = chain.steps.flatMap { ref ->
                when (ref.kind) {
                    // node runs spec before picks, and spec throws on unknown ids, so these null
                    // lookups only ever yield empty lists.
                    RunKind.SCENARIO -> contents.scenarios.firstOrNull { it.id == ref.id }?.mocks.orEmpty()
                    RunKind.CHAIN -> contents.chains.firstOrNull { it.id == ref.id }?.let { picks(it, seen) }.orEmpty()
                }
            }
            // distinct keeps first occurrences, so the chain's own picks come first and duplicates
            // across its scenarios collapse.
            return (chain.mocks + nested).distinct()
        }

        private fun meta(s: Scenario): FlowMeta {
            // Every scenario restarts from the run profile; profile then carries across flows, so
            // a use() line in the second flow also applies to the third.
            var profile = runProfile
            val counts = HashMap<String, Int>()
            val refs = s.steps.map { path ->
                val flow = flow(path, s)
                // Counts uses of each flow name so repeats get distinct ids: in scenario s, the
                // first login is s.login and the second is s.login-2.
                val n = counts.merge(flow.name, 1) { a, b -> a + b }!!
                val (content, next) = resolve(flow, profile)
                profile = next
                FlowSourceRef(
                    FlowSource(
                        id = "${s.id}.${flow.name}" + if (n > 1) "-$n" else "",
                        name = flow.name,
                        content = content,
                        path = flow.path,
                    ),
                )
            }
            val watchers = s.watchers.map { w ->
                val flow = flow(w.flow, s)
                // Watchers always resolve against the run profile, not the one active at any step,
                // and the profile they end with is discarded.
                Watcher(FlowSource("${s.id}.watcher.${flow.name}", flow.name, resolve(flow, runProfile).first, flow.path), w.label)
            }
            return FlowMeta(
                id = "flow::${s.id}",
                name = s.name,
                refs = refs,
                caseKey = s.caseKey,
                module = s.module,
                watchers = watchers,
            )
        }

        private fun flow(path: String, s: Scenario): FlowSource =
            flows[path] ?: throw IllegalArgumentException(
                "scenarios/${s.id}.json names the flow $path, which isn't in the project's flows/ folder",
            )

        /** The flow's text with its values filled in, and the profile active at its end. */
        private fun resolve(flow: FlowSource, start: Profile?): Pair<String, Profile?> {
            var profile = start
            // lines() splits on any line break and the result is rejoined with \n, so CRLF input
            // comes back with LF endings.
            val text = flow.content.lines().mapIndexed { index, line ->
                val where = "${flow.path}:${index + 1}"
                val use = USE_PROFILE.find(line)
                when {
                    use != null -> {
                        val name = use.groupValues[1]
                        // Names are tried before ids, so a profile whose name equals another
                        // profile's id is the one chosen.
                        profile = config.profiles.firstOrNull { it.name == name }
                            ?: config.profiles.firstOrNull { it.id == name }
                            ?: throw IllegalArgumentException(
                                "$where: use(@profile.$name): the project has no such profile. Known: " +
                                    config.profiles.joinToString(", ") { it.name }.ifEmpty { "none" },
                            )
                        // Kept as a comment so line numbers stay those of the file.
                        "// $line"
                    }
                    // Lines starting with # after indentation pass through without substitution.
                    line.trimStart().startsWith("#") -> line
                    else -> {
                        // Only the text before the cut is substituted, so an @key after it is kept
                        // verbatim.
                        val cut = commentStart(line)
                        KEY.replace(line.substring(0, cut)) { m ->
                            if (m.value == "@@") "@" else value(m.groupValues[1], profile, where)
                        } + line.substring(cut)
                    }
                }
            }
            // The profile returned is the one set by the flow's last use() line, or start when the
            // flow has none.
            return text.joinToString("\n") to profile
        }

        /**
         * Sources are tried in order: active profile, dynamic data, then project variables. The
         * first non-null value wins, so a profile value shadows a variable with the same key. The
         * error names what was missing, and suggests --profile only when no profile is active but
         * the project defines some.
         */
        private fun value(key: String, profile: Profile?, where: String): String =
            profile?.values?.get(key)
                ?: config.dynamic?.value(key)
                ?: config.variables[key]
                ?: throw IllegalArgumentException(
                    "$where: @$key has no value: " +
                        (profile?.let { "profile \"${it.name}\" doesn't give it" } ?: "no profile is active") +
                        " and project.json has no variable \"$key\"" +
                        if (profile == null && config.profiles.isNotEmpty()) {
                            ". Pick a profile with --profile NAME (known: ${config.profiles.joinToString(", ") { it.name }})"
                        } else "",
                )
    }
}
