/*
 * Progress events of a flow run: baseline start and steps, the planned break and unchecked counts,
 * each break's start and finish, and the final flow and scenario reports. withDevice tags an event
 * with the device it came from. The five device-bearing classes return a copy with that device.
 * FlowFinished and ScenarioFinished return themselves unchanged, so their device stays null.
 */
package app.zephyr

sealed interface FlowEvent {
    /**
     * Null unless a subclass overrides it as a constructor property.
     */
    val device: String? get() = null

    fun withDevice(device: String): FlowEvent

    data class BaselineStarted(val flowName: String, override val device: String?) : FlowEvent {
        override fun withDevice(device: String): FlowEvent = copy(device = device)
    }

    data class BaselineStep(
        val flowName: String,
        val index: Int,
        val total: Int,
        val command: String,
        override val device: String?,
    ) : FlowEvent {
        override fun withDevice(device: String): FlowEvent = copy(device = device)
    }

    data class Planned(
        val flowName: String,
        val breaks: Int,
        val unchecked: Int,
        override val device: String?,
    ) : FlowEvent {
        override fun withDevice(device: String): FlowEvent = copy(device = device)
    }

    data class BreakStarted(
        val flowName: String,
        val index: Int,
        val total: Int,
        val operator: MutationKind,
        val targetLabel: String,
        override val device: String?,
    ) : FlowEvent {
        override fun withDevice(device: String): FlowEvent = copy(device = device)
    }

    data class BreakFinished(
        val flowName: String,
        val index: Int,
        val total: Int,
        val result: MutationResult,
        val targetLabel: String,
        override val device: String?,
    ) : FlowEvent {
        override fun withDevice(device: String): FlowEvent = copy(device = device)
    }

    data class FlowFinished(val flowName: String, val report: UnitResult) : FlowEvent {
        /**
         * The finished report carries no device, so tagging returns the same instance.
         */
        override fun withDevice(device: String): FlowEvent = this
    }

    data class ScenarioFinished(val flowName: String, val report: ReportBuilder) : FlowEvent {
        override fun withDevice(device: String): FlowEvent = this
    }
}
