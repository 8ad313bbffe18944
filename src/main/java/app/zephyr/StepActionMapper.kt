package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand

// Maps one command to a StepAction. A pure function without side effects.
object StepActionMapper {

    fun toStepAction(command: E2eCommand): StepAction {
        return when (command) {
            // Commands with a request: kind TARGET, the selector is taken from the request.
            is TargetCommand -> mapTargetAction(command.request)
            is FillCommand -> mapTargetAction(command.request)
            is SelectCommand -> mapTargetAction(command.request)
            is WaitCommand -> StepAction(Verdict.WAIT)
            is DragCommand -> StepAction(
                Verdict.DRAG,
                extractSelector(command.source),
                extractSelector(command.target),
            )
            // Navigation with a target maps to DRAG with the target in the selector; without one, UNKNOWN.
            is NavigateCommand -> {
                val target = command.target
                if (target != null) StepAction(Verdict.DRAG, target) else StepAction(Verdict.UNKNOWN)
            }
            // Other commands go through mapCommandAction, else UNKNOWN.
            else -> mapCommandAction(command) ?: StepAction(Verdict.UNKNOWN)
        }
    }

    /**
     * Shared by TargetCommand, FillCommand and SelectCommand. The locator is null unless the
     * request is a BatchRequest.
     */
    private fun mapTargetAction(request: Request): StepAction {
        val locator = extractSelector(request)
        return StepAction(Verdict.TARGET, locator)
    }

    /**
     * Only reached from the else branch, so commands matched in toStepAction never get here. Null
     * means the command has no mapping.
     */
    private fun mapCommandAction(command: E2eCommand): StepAction? {
        return when (command) {
            is ClickCommand -> StepAction(Verdict.SELECTOR, command.selector)
            is SelectorCommand -> StepAction(Verdict.SELECTOR, Page(selector = command.selector))
            is HoverCommand -> StepAction(Verdict.SELECTOR, command.selector)
            is ScrollCommand -> StepAction(Verdict.SELECTOR, command.selector)
            is TypeCommand -> StepAction(Verdict.TYPE, command.selector)
            is KeyCommand -> StepAction(Verdict.KEY, command.selector)
            is CheckCommand -> StepAction(Verdict.SELECTOR, command.selector)
            is ToggleCommand -> StepAction(Verdict.SELECTOR, command.selector)
            else -> null
        }
    }

    // Only a BatchRequest has a selector; for other requests it is null.
    private fun extractSelector(request: Request): Page? {
        if (request is BatchRequest) {
            return request.page
        }
        return null
    }
}
