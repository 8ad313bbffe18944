/*
 * Lists where a pushed run came from; the enum name fills {source}.
 */
package ge.devtool.app.testmanagement.model

/** Where a pushed run came from; the `{source}` placeholder of cycle names. */
enum class RunSource {
    CI,
}
