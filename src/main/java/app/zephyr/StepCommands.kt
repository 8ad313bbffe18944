package app.zephyr

import ge.devtool.app.e2e.engine.CommandHead
import ge.devtool.app.e2e.engine.E2eCommand

// The engine's concrete commands, one per flow keyword (their common parts are in the
// [CommandHead]). Element selectors are kept as written (`id=..`, `text=".."`, `desc=".."`)
// in `Page.selector`; `${NAME}` values are replaced when the command runs.

// `launchApp [appId]`: starts the app afresh; without an argument, the flow's app id.
class LaunchAppCommand(head: CommandHead, val appId: String?) : E2eCommand(head)

// `onComplete {` / `onError {` at column 0: its block runs after the flow passed / failed.
class HookCommand(head: CommandHead) : E2eCommand(head)

// `target <sel>`: taps the element its request resolves to, e.g. to focus it.
class TargetCommand(head: CommandHead, val request: Request) : E2eCommand(head)

// `fill <sel> "text"`: replaces the text of the element its request resolves to.
class FillCommand(head: CommandHead, val request: Request, val text: String) : E2eCommand(head)

// `select <sel> "option"`: opens the element its request resolves to and taps the option.
class SelectCommand(head: CommandHead, val request: Request, val option: String) : E2eCommand(head)

// `wait <ms>` sleeps; `wait <sel>` waits until the element is on screen.
class WaitCommand(head: CommandHead, val millis: Long? = null, val selector: Page? = null) : E2eCommand(head)

// `drag <sel> <sel>`: drags from the source element to the target element.
class DragCommand(head: CommandHead, val source: Request, val target: Request) : E2eCommand(head)

// `navigate back` presses back; `navigate <sel>` taps the element that leads on.
class NavigateCommand(head: CommandHead, val target: Page?) : E2eCommand(head)

// `click <sel>`: taps the element.
class ClickCommand(head: CommandHead, val selector: Page?) : E2eCommand(head)

// `selector "<raw selector>"`: checks that an element matching the raw selector is on screen.
class SelectorCommand(head: CommandHead, val selector: String?) : E2eCommand(head)

// `hover <sel>`: long-presses the element.
class HoverCommand(head: CommandHead, val selector: Page?) : E2eCommand(head)

// `scroll <sel>`: scrolls until the element is on screen.
class ScrollCommand(head: CommandHead, val selector: Page?) : E2eCommand(head)

// `type "text"` types into the focused field; `type <sel> "text"` into the element.
class TypeCommand(head: CommandHead, val selector: Page?, val text: String) : E2eCommand(head)

// `key <name>`: presses a device key (back, enter, home); it acts on no element.
class KeyCommand(head: CommandHead, val selector: Page?, val key: String) : E2eCommand(head)

// `check <sel>`: the element is on screen; `check <sel> "text"`: and its text equals the given one.
class CheckCommand(head: CommandHead, val selector: Page?, val text: String? = null) : E2eCommand(head)

// `toggle <sel>`: taps a switch or checkbox.
class ToggleCommand(head: CommandHead, val selector: Page?) : E2eCommand(head)
