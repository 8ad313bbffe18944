"""Shared model of the devscenario stand-in devices (used by stubs/adb, and by stubs/xcrun and stubs/wda through stubios.py).

It holds the small app described by app.json beside this file and the state of each emulated device.
Nothing here is canned: every element, text, dump and screenshot is computed from app.json and the
device's state file, and every action the device receives changes that state.

Settings (environment):
  DS_STUB_STATE   folder of the per-device state files (default /tmp/ds-stub-state)

State file: <DS_STUB_STATE>/<platform>-<device id>.json, for example android-emulator-5554.json:
  foreground   "launcher" or the app id in front
  app          running, screen, fields (typed texts), checked, counters, shown (flags), focus, scroll, remote
  launches     every launch: app id, fresh start or not, launch arguments
  launchArgs   the arguments of the last launch (mutation and mock stand-ins read them, see launch_hooks;
               app.mutation holds the break applied at that launch, see mutation_hooks)
  reverse      adb reverse rules, device "tcp:A" -> host "tcp:B"
  forward      adb forward rules, host "tcp:H" -> device "tcp:D"
  files        device files written by the device (e.g. /sdcard/window_dump.xml)
  appFiles     files in the app's private folder (run-as), e.g. files/ds-mutations/strings.json
  log          what the device received, in order: taps, texts, keys, swipes, launches, stops, installs
"""

import fcntl
import json
import os
import re
import struct
import sys
import time
import urllib.request
import zlib
from xml.sax.saxutils import quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
LAUNCHER = "launcher"


def state_dir():
    return os.environ.get("DS_STUB_STATE") or "/tmp/ds-stub-state"


class Fail(Exception):
    """A command-line stand-in's error: its text goes to stderr and [code] is the exit code."""

    def __init__(self, message, code=1):
        super().__init__(message)
        self.code = code


def run_cli(main):
    """Runs a command-line stand-in's main(argv) and exits with its code (a Fail's text on stderr)."""
    try:
        sys.exit(main(sys.argv[1:]))
    except Fail as e:
        sys.stdout.flush()
        print(e, file=sys.stderr)
        sys.exit(e.code)


def xml_attrs(pairs):
    """[(name, value)] as XML attributes; booleans as true/false."""
    return " ".join(f"{k}={quoteattr(str(v).lower() if isinstance(v, bool) else str(v))}" for k, v in pairs)


class App:
    """The app of app.json: screens, elements and what a tap does."""

    def __init__(self):
        with open(os.path.join(HERE, "app.json"), encoding="utf-8") as f:
            data = json.load(f)
        self.app_id = data["appId"]
        self.activity = data.get("activity", ".Main")
        self.label = data.get("label", self.app_id)
        self.width, self.height = data.get("screenSize", [1080, 1920])
        self.start = data["start"]
        self.screens = data["screens"]
        self.remote = data.get("remote", {})

    def strings(self):
        """The app's string record (UI Mutations): element id -> text template, `%s` for a typed or
        fetched value and `%d` for a counter; texts that are only a placeholder have no entry."""
        out = {}
        for screen in self.screens.values():
            for el in screen["elements"]:
                text = el.get("text")
                if not text or el.get("editable") or re.fullmatch(r"\{[a-z]+:[A-Za-z0-9_]+\}", text):
                    continue
                text = text.replace("%", "%%")
                text = re.sub(r"\{(field|remote):[A-Za-z0-9_]+\}", "%s", text)
                out[el["id"]] = re.sub(r"\{counter:[A-Za-z0-9_]+\}", "%d", text)
        return out

    def has_element(self, element_id):
        return any(el["id"] == element_id for screen in self.screens.values() for el in screen["elements"])

    def element_def(self, screen, element_id):
        for el in self.screens[screen]["elements"]:
            if el["id"] == element_id:
                return el
        return None


def fresh_app_state():
    return {"running": False, "screen": None, "fields": {}, "checked": {}, "counters": {},
            "shown": [], "focus": None, "scroll": 0, "remote": {}}


class Device:
    """One emulated device; use it as a context manager so its state is locked, loaded and saved."""

    def __init__(self, platform, device_id):
        self.platform = platform
        self.id = device_id
        self.app = App()
        folder = state_dir()
        os.makedirs(folder, exist_ok=True)
        safe = re.sub(r"[^A-Za-z0-9._:-]", "_", device_id)
        self.path = os.path.join(folder, f"{platform}-{safe}.json")
        self._lock = None
        self.state = None

    def __enter__(self):
        self._lock = open(self.path + ".lock", "w")
        fcntl.flock(self._lock, fcntl.LOCK_EX)
        if os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.state = json.load(f)
        else:
            self.state = {"platform": self.platform, "id": self.id, "foreground": LAUNCHER,
                          "app": fresh_app_state(), "launches": [], "launchArgs": {},
                          "reverse": {}, "forward": {}, "files": {}, "appFiles": {}, "log": []}
        return self

    def __exit__(self, *exc):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.state, f, indent=1, ensure_ascii=False)
        os.replace(tmp, self.path)
        fcntl.flock(self._lock, fcntl.LOCK_UN)
        self._lock.close()
        return False

    # --- records -----------------------------------------------------------------------------

    def record(self, op, **details):
        self.state["log"].append({"op": op, "at": int(time.time() * 1000), **details})

    @property
    def a(self):
        return self.state["app"]

    # --- app lifecycle -----------------------------------------------------------------------

    def launch(self, app_id, args=None, fresh=True):
        """Starts [app_id]; a fresh start resets the app's state. Returns False for an unknown app."""
        if app_id != self.app.app_id:
            return False
        args = dict(args or {})
        if fresh or not self.a["running"]:
            self.state["app"] = fresh_app_state()
            self.a["running"] = True
            self.a["screen"] = self.app.start
            self.state["launchArgs"] = args
            self.launch_hooks(args)
        self.state["foreground"] = app_id
        self.state["launches"].append({"appId": app_id, "fresh": fresh, "args": args})
        self.record("launch", appId=app_id, fresh=fresh, args=args)
        return True

    def launch_hooks(self, args):
        """What the app does with its launch arguments.

        The mock base URL argument named in app.json "remote"
        (DEVTOOL_MOCK_BASE_URL) makes the app fetch its remote texts from that server; the mutation
        arguments (`ds.mutation`, `ds.recordStrings`) are acted on in mutation_hooks.
        """
        for name, spec in self.app.remote.items():
            base = args.get(spec["arg"])
            self.a["remote"][name] = fetch_text(self.on_host(base.rstrip("/")) + spec["path"]) if base else spec["default"]
        self.mutation_hooks(args)

    def on_host(self, url):
        """[url] as the device reaches it: a localhost port that adb reverse maps goes to the host's port."""
        m = re.match(r"(https?://(?:localhost|127\.0\.0\.1)):(\d+)(.*)", url)
        rule = m and self.state.get("reverse", {}).get("tcp:" + m.group(2))
        return f"{m.group(1)}:{rule.split(':')[1]}{m.group(3)}" if rule else url

    # --- UI Mutations (the app's break library) -----------------------------------------------

    STRINGS_FILE = "files/ds-mutations/strings.json"
    APPLIED_FILE = "files/ds-mutations/applied.json"
    MUTATION_OPS = ("hide", "disable", "text")

    def mutation_hooks(self, args):
        """`ds.recordStrings=1` writes the string record; `ds.mutation=<id>:<op>:<target>` breaks the
        target for this launch and appends it to the applied record when the app has the target."""
        files = self.state["appFiles"]
        if args.get("ds.recordStrings") == "1":
            files[self.STRINGS_FILE] = json.dumps(self.app.strings(), indent=1, ensure_ascii=False)
        raw = args.get("ds.mutation")
        if not raw:
            return
        parts = raw.split(":", 2)
        if len(parts) != 3 or parts[1] not in self.MUTATION_OPS:
            return
        mid, op, target = parts
        known = target in self.app.strings() if op == "text" else self.app.has_element(target)
        if not known:
            return
        self.a["mutation"] = {"id": mid, "op": op, "target": target}
        applied = json.loads(files.get(self.APPLIED_FILE, "[]"))
        applied.append({"id": mid, "op": op, "target": target})
        files[self.APPLIED_FILE] = json.dumps(applied, ensure_ascii=False)

    def stop(self, app_id):
        if app_id != self.app.app_id:
            return
        self.record("stop", appId=app_id)
        self.state["app"] = fresh_app_state()
        if self.state["foreground"] == app_id:
            self.state["foreground"] = LAUNCHER

    def in_app(self):
        return self.state["foreground"] == self.app.app_id and self.a["running"]

    def screenshot(self, op, outside):
        """A PNG of the screen, recorded as [op] with the screen shown ([outside] when the app is not in front)."""
        png = self.render_png()
        self.record(op, screen=self.a["screen"] if self.in_app() else outside)
        return png

    # --- the screen --------------------------------------------------------------------------

    def _cond(self, cond):
        if "filled" in cond:
            return bool(self.a["fields"].get(cond["filled"], ""))
        if "shown" in cond:
            return cond["shown"] in self.a["shown"]
        raise ValueError(f"unknown condition {cond}")

    def _text(self, template):
        def sub(m):
            kind, name = m.group(1), m.group(2)
            if kind == "field":
                return self.a["fields"].get(name, "")
            if kind == "counter":
                return str(self.a["counters"].get(name, 0))
            if kind == "remote":
                return self.a["remote"].get(name, "")
            return m.group(0)
        return re.sub(r"\{(field|counter|remote):([A-Za-z0-9_]+)\}", sub, template or "")

    def elements(self):
        """The elements on screen now (visible, scrolled into the screen), with their current values."""
        if not self.in_app():
            return [{"id": None, "class": "android.widget.TextView", "text": self.app.label,
                     "desc": self.app.label, "bounds": [60, 1600, 260, 1800], "enabled": True,
                     "checkable": False, "checked": False, "editable": False, "password": False,
                     "focused": False, "launcherIcon": True}]
        screen = self.a["screen"]
        scroll = self.a["scroll"]
        mutation = self.a.get("mutation") or {}
        out = []
        for el in self.app.screens[screen]["elements"]:
            if "shownIf" in el and el["shownIf"] not in self.a["shown"]:
                continue
            broken = mutation.get("target") == el["id"]
            if broken and mutation["op"] == "hide":
                continue
            l, t, r, b = el["bounds"]
            t, b = t - scroll, b - scroll
            if b <= 0 or t >= self.app.height:
                continue
            editable = el.get("editable", False)
            text = self.a["fields"].get(el["id"], "") if editable else self._text(el.get("text", ""))
            if el.get("password") and text:
                text = "\u2022" * len(text)
            enabled = el.get("enabled", True)
            if isinstance(enabled, dict):
                enabled = self._cond(enabled)
            if broken and mutation["op"] == "disable":
                enabled = False
            if broken and mutation["op"] == "text" and not editable and text:
                text += " (mutated)"
            out.append({"id": el["id"], "class": el.get("class", "android.view.View"), "text": text,
                        "desc": el.get("desc", ""),
                        "bounds": [l, max(t, 0), r, min(b, self.app.height)], "enabled": enabled,
                        "checkable": el.get("checkable", False),
                        "checked": bool(self.a["checked"].get(el["id"], False)),
                        "editable": editable, "password": el.get("password", False),
                        "focused": self.a["focus"] == el["id"]})
        return out

    def scrollable(self):
        return self.in_app() and self.content_height() > self.app.height

    def content_height(self):
        return max(el["bounds"][3] for el in self.app.screens[self.a["screen"]]["elements"])

    def element_at(self, x, y):
        for el in reversed(self.elements()):
            l, t, r, b = el["bounds"]
            if l <= x < r and t <= y < b:
                return el
        return None

    # --- input -------------------------------------------------------------------------------

    def tap(self, x, y):
        el = self.element_at(x, y)
        self.record("tap", x=x, y=y, element=el and (el["id"] or el["text"]))
        if el is not None:
            self.tap_element(el)

    def tap_element(self, el):
        if el.get("launcherIcon"):
            self.launch(self.app.app_id, self.state["launchArgs"], fresh=False)
            return
        if not el["enabled"]:
            return
        if el["editable"]:
            self.a["focus"] = el["id"]
            return
        self.a["focus"] = None
        self.run_actions(self.app.element_def(self.a["screen"], el["id"]).get("tap", []))

    def run_actions(self, actions):
        for action in actions:
            if "goto" in action:
                self.a["screen"] = action["goto"]
                self.a["scroll"] = 0
                self.a["focus"] = None
            elif "toggle" in action:
                self.a["checked"][action["toggle"]] = not self.a["checked"].get(action["toggle"], False)
            elif "inc" in action:
                self.a["counters"][action["inc"]] = self.a["counters"].get(action["inc"], 0) + 1
            elif "show" in action:
                if action["show"] not in self.a["shown"]:
                    self.a["shown"].append(action["show"])
            elif "hide" in action:
                if action["hide"] in self.a["shown"]:
                    self.a["shown"].remove(action["hide"])
            elif "if" in action:
                self.run_actions(action["then"] if self._cond(action["if"]) else action.get("else", []))
            else:
                raise ValueError(f"unknown action {action}")

    def type_text(self, text):
        """Types [text] into the focused field; without a focused field the text goes nowhere."""
        focus = self.a["focus"] if self.in_app() else None
        self.record("text", text=text, element=focus)
        if focus is not None:
            self.a["fields"][focus] = self.a["fields"].get(focus, "") + text

    def delete_char(self):
        focus = self.a["focus"] if self.in_app() else None
        if focus is not None:
            self.a["fields"][focus] = self.a["fields"].get(focus, "")[:-1]

    def key(self, name):
        """back, home, enter, del, move_end."""
        self.record("key", key=name, element=self.a["focus"] if self.in_app() else None)
        if name == "del":
            self.delete_char()
        elif name == "home":
            self.state["foreground"] = LAUNCHER
        elif name == "back" and self.in_app():
            if self.a["focus"] is not None:
                self.a["focus"] = None
            else:
                target = self.app.screens[self.a["screen"]].get("back")
                if target:
                    self.run_actions([{"goto": target}])
                else:
                    self.state["foreground"] = LAUNCHER
        elif name == "enter" and self.in_app():
            self.a["focus"] = None
        # move_end: the cursor always sits at the end of the text here.

    def swipe(self, x1, y1, x2, y2, ms):
        start, end = self.element_at(x1, y1), self.element_at(x2, y2)
        name = lambda el: el and (el["id"] or el["text"])
        if abs(x2 - x1) < 10 and abs(y2 - y1) < 10:
            self.record("longPress", x=x1, y=y1, ms=ms, element=name(start))
            return
        self.record("swipe", x1=x1, y1=y1, x2=x2, y2=y2, ms=ms, fromElement=name(start), toElement=name(end))
        if self.scrollable():
            limit = self.content_height() - self.app.height
            self.a["scroll"] = max(0, min(limit, self.a["scroll"] + (y1 - y2)))

    # --- screenshot --------------------------------------------------------------------------

    def render_png(self, scale=4):
        """A PNG of the current screen at 1/[scale] size, drawn from the elements and their values."""
        w, h = self.app.width // scale, self.app.height // scale
        px = [bytearray(b"\xff\xff\xff" * w) for _ in range(h)]

        def fill(l, t, r, b, rgb):
            l, t, r, b = max(0, l // scale), max(0, t // scale), min(w, r // scale), min(h, b // scale)
            for y in range(t, b):
                px[y][l * 3:r * 3] = bytes(rgb) * (r - l)

        fill(0, 0, self.app.width, 48, (40, 40, 40) if self.in_app() else (20, 90, 40))
        for el in self.elements():
            l, t, r, b = el["bounds"]
            cls = el["class"]
            if el["editable"]:
                fill(l, t, r, b, (120, 120, 120))
                fill(l + 4, t + 4, r - 4, b - 4, (235, 235, 235) if not el["focused"] else (225, 235, 255))
            elif cls.endswith("Button"):
                fill(l, t, r, b, (30, 110, 220) if el["enabled"] else (170, 170, 170))
            elif el["checkable"]:
                fill(l, t, l + 100, t + 100, (60, 60, 60))
                if not el["checked"]:
                    fill(l + 12, t + 12, l + 88, t + 88, (255, 255, 255))
            text = el["text"] or ""
            # Each character is drawn as a small block, so typed text shows in the picture.
            x0 = l + (120 if el["checkable"] else 24)
            for i, ch in enumerate(text[: max(0, (r - x0) // 28)]):
                if not ch.isspace():
                    colour = (255, 255, 255) if cls.endswith("Button") else (20, 20, 20)
                    fill(x0 + i * 28, t + (b - t) // 2 - 16, x0 + i * 28 + 20, t + (b - t) // 2 + 16, colour)
        return encode_png(w, h, px)


def encode_png(width, height, rows):
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    raw = b"".join(b"\x00" + bytes(row) for row in rows)
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b"")


def fetch_text(url):
    """The first line of the body at [url]; a failure is shown as the app would show it."""
    try:
        with urllib.request.urlopen(url, timeout=3) as response:
            lines = response.read().decode("utf-8", "replace").strip().splitlines()
            return lines[0] if lines else ""
    except Exception as e:  # noqa: BLE001 - the app shows any failure as text
        return f"Offers unavailable ({e})"
