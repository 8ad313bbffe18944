"""The iOS side of the devscenario stand-in devices (used by stubs/xcrun and stubs/wda).

The app, its screens and each device's state are those of stubdevice.py (the same model as the
stand-in adb); this module only adds what an iOS device looks like from outside: the booted
simulators, the XCUIElement view of the screen (types, name, label, value, frames) that the
WebDriverAgent stand-in serves, and the launch arguments of an iOS app process (`-KEY VALUE`).

Settings (environment):
  DS_SIMULATORS   udids of the booted stand-in simulators, comma-separated (default DEFAULT_UDID)
  DS_STUB_STATE   folder of the per-device state files (default /tmp/ds-stub-state); an iOS
                  device's file is ios-<udid>.json
"""

import os
import sys

sys.path.insert(0, os.path.dirname(os.path.realpath(__file__)))
from stubdevice import Device  # noqa: E402,F401  (re-exported for xcrun and wda)

DEFAULT_UDID = "5A3C1E2B-7D4F-4A6B-9C8D-0E1F2A3B4C5D"
SIM_NAME = "Stand-in iPhone"
RUNTIME = "com.apple.CoreSimulator.SimRuntime.iOS-17-5"

# Android widget class of app.json -> XCUIElement type.
TYPES = {"EditText": "XCUIElementTypeTextField", "Button": "XCUIElementTypeButton",
         "CheckBox": "XCUIElementTypeSwitch", "TextView": "XCUIElementTypeStaticText"}
BACK_BUTTON = "BackButton"
NAV_BAR_HEIGHT = 200


def simulators():
    raw = os.environ.get("DS_SIMULATORS")
    if raw is None:
        raw = DEFAULT_UDID
    return [s.strip() for s in raw.split(",") if s.strip()]


def resolve_booted(udid):
    """The booted simulator [udid] names (`booted` is the first one), or None."""
    booted = simulators()
    if udid == "booted":
        return booted[0] if booted else None
    return udid if udid in booted else None


def parse_launch_arguments(args):
    """`-KEY VALUE` pairs of an app's process arguments -> {KEY: VALUE}."""
    return {args[i][1:]: args[i + 1] for i in range(0, len(args) - 1, 2)}


def xcui_elements(device):
    """The screen as XCUIElements: dicts with type, name, label, value, enabled, visible, frame, and
    `key` (how the stand-in finds the element again) and `el` (the stubdevice element, or None)."""
    app = device.app
    out = []
    if device.in_app():
        screen = app.screens[device.a["screen"]]
        back = screen.get("back")
        nav = {"key": "nav", "type": "XCUIElementTypeNavigationBar", "name": screen.get("title") or "",
               "label": "", "value": None, "enabled": True, "frame": [0, 0, app.width, NAV_BAR_HEIGHT], "el": None}
        out.append(nav)
        if back:
            title = app.screens[back].get("title") or back
            out.append({"key": "nav:back", "type": "XCUIElementTypeButton", "name": BACK_BUTTON, "label": title,
                        "value": None, "enabled": True, "frame": [0, 60, 260, 160], "el": None, "backTo": back})
    for el in device.elements():
        cls = el["class"].rsplit(".", 1)[-1]
        if el.get("launcherIcon"):
            kind = "XCUIElementTypeIcon"
        elif el["editable"] and el["password"]:
            kind = "XCUIElementTypeSecureTextField"
        else:
            kind = TYPES.get(cls, "XCUIElementTypeOther")
        if el["editable"]:
            label, value = el.get("desc", ""), el["text"]
        elif el["checkable"]:
            label, value = el["text"] or el.get("desc", ""), "1" if el["checked"] else "0"
        elif kind == "XCUIElementTypeButton" or kind == "XCUIElementTypeIcon":
            label, value = el.get("desc") or el["text"], None
        else:
            label, value = el.get("desc") or el["text"], el["text"]
        name = el["id"] or label
        out.append({"key": el["id"] or f"text:{el['text']}", "type": kind, "name": name, "label": label,
                    "value": value, "enabled": el["enabled"],
                    "frame": list(el["bounds"]), "el": el})
    for x in out:
        l, t, r, b = x["frame"]
        x["visible"] = r > 0 and b > 0 and l < app.width and t < app.height and r > l and b > t
    return out


def find_key(device, key):
    for x in xcui_elements(device):
        if x["key"] == key:
            return x
    return None
