/*
 * Tells whether an Android app applied a given break by reading the app's applied-break record
 * through ItemState.shell. Callers take appliedMark before triggering a break and pass it to
 * appliedSince afterwards. Both count the ids in the record, so only entries appended after the
 * mark are considered. Anything unreadable yields -1 or null instead of an exception, except
 * cancellation.
 */
package app.zephyr

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CancellationException

/**
 * Per-device checks around a break: whether the app reported applying it. The app's UI Mutations
 * library appends each break it applies to files/ds-mutations/applied.json (a JSON array of
 * `{"id": "<mutation id>", ...}`), read with `run-as [appId] cat` on Android; without an app id,
 * or on iOS, it can't be told.
 */
class DeviceConfig(
    private val item: FlowItem,
    private val store: ItemState,
    private val appId: String? = null,
) {
    /**
     * Requires an Android device and an app id that matches the package pattern, because the id is
     * spliced into a shell command.
     */
    private val readable: Boolean
        get() = item.kind == DeviceKind.ANDROID && appId != null && appId.matches(MutationStrings.packagePattern)

    /**
     * A mark taken before a break: how many applied breaks the app had reported so far, so
     * [appliedSince] looks only at later ones. -1 when that can't be read.
     */
    fun appliedMark(): Long = if (!readable) -1 else appliedIds()?.size?.toLong() ?: 0L

    /**
     * Whether the app reported applying [mutationId] since [mark]: false when it did not, null
     * when that can't be told.
     */
    fun appliedSince(mark: Long, mutationId: String): Boolean? {
        if (!readable || mark < 0) return null
        // On a readable device, a missing record means nothing was applied.
        val ids = appliedIds() ?: return false
        // A shorter record than at the mark means the app's data was cleared: read it all.
        val since = if (mark > ids.size) 0 else mark.toInt()
        return mutationId in ids.drop(since)
    }

    /** The ids in the app's record of applied breaks; null when there is no record (yet). */
    private fun appliedIds(): List<String>? {
        val raw = try {
            store.shell("run-as $appId cat $appliedRecord")
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            null
        } ?: return null
        val entries = try {
            Json.parseToJsonElement(raw.trim()) as? JsonArray
        } catch (e: SerializationException) {
            null
        } ?: return null
        // Entries that are not objects, or that lack a string id, are dropped from the count that
        // the mark is compared with.
        return entries.mapNotNull { entry ->
            ((entry as? JsonObject)?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.content
        }
    }

    companion object {
        private const val appliedRecord = "files/ds-mutations/applied.json"

        /**
         * create passes no app id, so its instance always reports -1 and null.
         */
        fun create(item: FlowItem, store: ItemState): DeviceConfig = DeviceConfig(item, store)
    }
}
