/*
 * Lists the break operators, each with a display label and the channel it acts on.
 */
package app.zephyr

import kotlinx.serialization.Serializable

/**
 * A break operator: what the app's UI Mutations library does to the target. Each operator belongs
 * to one [MutationChannel], and only the channels selected for a run get breaks.
 */
@Serializable
enum class MutationKind(val label: String, val channel: MutationChannel) {
    /**
     * HIDE and DISABLE both act on elements, and CHANGE_TEXT is the only TEXT operator, so leaving
     * out TEXT removes just that one.
     */
    HIDE("hide", MutationChannel.ELEMENT),
    DISABLE("disable", MutationChannel.ELEMENT),
    CHANGE_TEXT("change text", MutationChannel.TEXT),
    ;

    /** What a break acts on: an element on the screen, or a text keyed through the app's string record. */
    @Serializable
    enum class MutationChannel { ELEMENT, TEXT }
}
