package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.SourcePosition

// The engine's concrete commands. `commandType` is the flow keyword the command was parsed from.

// A command acting on the element its request resolves to.
class TargetCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val request: Request,
) : E2eCommand()

// Fills the element its request resolves to with text.
class FillCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val request: Request,
) : E2eCommand()

// Picks an option of the element its request resolves to.
class SelectCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val request: Request,
) : E2eCommand()

// Waits for a condition or a time.
class WaitCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
) : E2eCommand()

// Drags from the source element to the target element.
class DragCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val source: Request,
    val target: Request,
) : E2eCommand()

// Navigates, to a target element if one is given.
class NavigateCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val target: Page?,
) : E2eCommand()

class ClickCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()

// A command whose element is given as a bare selector string.
class SelectorCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: String?,
) : E2eCommand()

class HoverCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()

class ScrollCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()

class TypeCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()

class KeyCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()

class CheckCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()

class ToggleCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
) : E2eCommand()
