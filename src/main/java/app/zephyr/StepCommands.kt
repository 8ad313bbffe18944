package app.zephyr

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.SourcePosition

// The engine's concrete commands, one per flow keyword. `commandType` is the keyword the command
// was parsed from, `sourceText` the line as written (without its comment), `children` the commands
// of its `{ ... }` block. Element selectors are kept as written (`id=..`, `text=".."`, `desc=".."`)
// in `Page.selector`; `${NAME}` values are replaced when the command runs.

// `launchApp [appId]`: starts the app afresh; without an argument, the flow's app id.
class LaunchAppCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val appId: String?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `onComplete {` / `onError {` at column 0: its block runs after the flow passed / failed.
class HookCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `target <sel>`: taps the element its request resolves to, e.g. to focus it.
class TargetCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val request: Request,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `fill <sel> "text"`: replaces the text of the element its request resolves to.
class FillCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val request: Request,
    val text: String,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `select <sel> "option"`: opens the element its request resolves to and taps the option.
class SelectCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val request: Request,
    val option: String,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `wait <ms>` sleeps; `wait <sel>` waits until the element is on screen.
class WaitCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val millis: Long? = null,
    val selector: Page? = null,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `drag <sel> <sel>`: drags from the source element to the target element.
class DragCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val source: Request,
    val target: Request,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `navigate back` presses back; `navigate <sel>` taps the element that leads on.
class NavigateCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val target: Page?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `click <sel>`: taps the element.
class ClickCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `selector "<raw selector>"`: checks that an element matching the raw selector is on screen.
class SelectorCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: String?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `hover <sel>`: long-presses the element.
class HoverCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `scroll <sel>`: scrolls until the element is on screen.
class ScrollCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `type "text"` types into the focused field; `type <sel> "text"` into the element.
class TypeCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    val text: String,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `key <name>`: presses a device key (back, enter, home); it acts on no element.
class KeyCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    val key: String,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `check <sel>`: the element is on screen; `check <sel> "text"`: and its text equals the given one.
class CheckCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    val text: String? = null,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()

// `toggle <sel>`: taps a switch or checkbox.
class ToggleCommand(
    override val id: String,
    override val commandType: String,
    override val position: SourcePosition,
    val selector: Page?,
    override val sourceText: String = commandType,
    override val children: List<E2eCommand>? = null,
) : E2eCommand()
