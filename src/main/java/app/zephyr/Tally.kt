package app.zephyr

/** Shared by the watchers of one scope: the watcher runs they make are counted against it. */
class Tally
