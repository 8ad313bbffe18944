/*
 * Declares what the runner asks of a device driver for one app session. Only the first six members
 * are abstract. Every later member has a body that calls unsupported(), so a driver overrides only
 * what its platform can do, and any other call fails at run time with
 * UnsupportedOperationException. Callback, Event, Handler, Listener, Metadata and Value, declared
 * at the end, are empty marker interfaces. They only give names to the parameter and result types
 * used here.
 */
package app.zephyr

/**
 * The device driver: one running app session on one Android device or iOS simulator/device.
 *
 * Launching the app is [launchApp] (the app id as the name); launching it with launch arguments is
 * [launchAppWith]. [setEnabled] prepares the driver before a run, [lookupEntry] returns the named
 * screen snapshot, [currentConfig]/[applyConfig] carry a driver's state over to a replacement
 * and [shell] runs a device shell command.
 *
 * Some members have a default body that throws [UnsupportedOperationException].
 */
interface ItemState {
    /** Launches app [name]. */
    fun launchApp(name: String)

    /** Launches app [name] with the launch arguments in [options]. */
    fun launchAppWith(name: String, options: RequestOptions)

    /** Prepares the driver for a run; `false` before a flow starts. */
    fun setEnabled(enabled: Boolean)

    /** The screen snapshot stored under [name], or null when there is none. */
    fun lookupEntry(name: String): ScreenSnapshot?

    /** The state a replacement driver for the same device takes over. */
    fun currentConfig(): Handler

    /** Takes over [config], the state of the previous driver for this device. */
    fun applyConfig(config: Handler)

    /**
     * From here on each member has a body, so a driver never has to implement it. The body throws,
     * so a caller can tell a missing feature from a result only by catching
     * UnsupportedOperationException. The Nothing result of unsupported() fits every return type,
     * which is why Unit, String, Long and Boolean members can all share it.
     */
    fun setNumber(name: String, value: Long?): Unit = unsupported("setNumber")

    /** Runs [command] in the device shell and returns its output. */
    fun shell(command: String): String? = unsupported("shell")

    /**
     * The metric members all take the metric as a Request, and the timed variants accept null for
     * both time and options. Each member has its own default, so a driver that overrides only
     * recordMetric still throws on recordMetricAt, recordMetricSample, recordMetricTime and the
     * removal calls.
     */
    fun recordMetric(metric: Request): Unit = unsupported("recordMetric")
    fun recordMetricAt(metric: Request, time: Long?, options: Callback?): Unit = unsupported("recordMetricAt")
    fun removeMetricAt(metric: Request, time: Long?, options: Callback?): Unit = unsupported("removeMetricAt")
    fun recordMetricSample(metric: Request, count: Int, time: Long?, options: Callback?, flag: Boolean): Unit = unsupported("recordMetricSample")
    fun recordMetricTime(metric: Request, time: Long?): Unit = unsupported("recordMetricTime")
    fun removeMetric(metric: Request): Unit = unsupported("removeMetric")
    fun addRecord(event: Event): Unit = unsupported("addRecord")
    fun setOptions(options: Listener?): Unit = unsupported("setOptions")
    fun sync(): Unit = unsupported("sync")
    fun setUserName(name: String?): Unit = unsupported("setUserName")
    fun markVisible(name: String): Unit = unsupported("markVisible")
    fun startSession(name: String): Unit = unsupported("startSession")
    fun normalizeKey(key: String): String = unsupported("normalizeKey")
    fun readValue(name: String): String? = unsupported("readValue")
    fun pause(): Unit = unsupported("pause")
    fun resume(): Unit = unsupported("resume")
    fun reset(): Unit = unsupported("reset")
    /**
     * No fallback value such as 0 is returned. A caller that wants a time from a driver lacking
     * elapsedMillis or totalMillis has to catch the exception.
     */
    fun elapsedMillis(): Long = unsupported("elapsedMillis")
    fun currentName(): String? = unsupported("currentName")
    fun trimValue(value: String): String = unsupported("trimValue")
    fun setHeaders(name: String, headers: Map<String, String>): Unit = unsupported("setHeaders")
    fun setTag(tag: String): Unit = unsupported("setTag")
    fun formatRatio(name: String, ratio: Double): String = unsupported("formatRatio")
    fun formatValue(name: String, value: String): String = unsupported("formatValue")
    fun setRatio(ratio: Double): Unit = unsupported("setRatio")
    /**
     * A null from keyOfItem can only come from a driver's override. Without an override the call
     * throws instead of returning null, so "no key" and "not supported" stay distinct.
     */
    fun keyOfItem(item: Page): String? = unsupported("keyOfItem")
    fun setFlag(name: String, first: Boolean, second: Boolean): Unit = unsupported("setFlag")
    fun setScreenName(name: String?): Unit = unsupported("setScreenName")
    /**
     * isActive and isItemReady throw rather than report false by default, so a missing override is
     * never read as an inactive driver or an item that isn't ready.
     */
    fun isActive(): Boolean = unsupported("isActive")
    fun isItemReady(item: Page): Boolean = unsupported("isItemReady")
    fun resolveTemplate(name: String, values: List<String>): String = unsupported("resolveTemplate")
    fun listItems(item: Page): List<String> = unsupported("listItems")
    fun stop(): Unit = unsupported("stop")
    fun formatItem(name: String?, item: Page?): String = unsupported("formatItem")
    fun setPosition(x: Double, y: Double): Unit = unsupported("setPosition")
    fun totalMillis(): Long = unsupported("totalMillis")
    /**
     * The default throws before transform is ever called, so a transform passed to a driver
     * without an override never runs.
     */
    fun mapValue(name: String, transform: (String) -> String): Unit = unsupported("mapValue")
    fun readText(item: Page): String = unsupported("readText")
    fun setRetries(retries: Int): Unit = unsupported("setRetries")
    fun unwrapValue(value: String?): String? = unsupported("unwrapValue")
    fun setAlias(alias: String): Unit = unsupported("setAlias")
    fun endSession(): Unit = unsupported("endSession")
    fun currentSnapshot(): ScreenSnapshot? = unsupported("currentSnapshot")
    fun isItemEnabled(item: Page): Boolean = unsupported("isItemEnabled")
    fun typeInto(item: Page, label: String): Unit = unsupported("typeInto")
    fun setKey(key: String): Unit = unsupported("setKey")
    fun setSource(source: String): Unit = unsupported("setSource")
    fun findGroup(name: String, key: String): String? = unsupported("findGroup")
    fun clearItem(item: Page): Unit = unsupported("clearItem")
    fun setTimeout(time: Long?): Unit = unsupported("setTimeout")
    fun registerName(name: String): Unit = unsupported("registerName")
    fun clearPending(): Unit = unsupported("clearPending")
    fun setChannel(channel: String): Unit = unsupported("setChannel")
    fun hideItem(item: Page): Unit = unsupported("hideItem")
    fun enableItem(item: Page): Unit = unsupported("enableItem")
    fun setLabel(label: String): Unit = unsupported("setLabel")
    fun addItem(item: Page): Unit = unsupported("addItem")
    fun removeItem(item: Page): Unit = unsupported("removeItem")
    fun commit(): Unit = unsupported("commit")
    fun setDelay(delay: Long): Unit = unsupported("setDelay")
    fun currentState(): String? = unsupported("currentState")
    fun unregisterName(name: String): Unit = unsupported("unregisterName")
    fun countItems(item: Page): Int = unsupported("countItems")
    fun currentLabel(): String? = unsupported("currentLabel")
    fun attachSource(source: Metadata?): Unit = unsupported("attachSource")
    fun setLimit(limit: Long?): Unit = unsupported("setLimit")
    fun putGroups(name: String, groups: Map<String, Value>): Unit = unsupported("putGroups")
    /**
     * dragElement, linkItemsLabeled and linkItemsTimed share their first five parameters, and each
     * later one adds one trailing parameter (label, then extra). Overriding one of them leaves the
     * others throwing.
     */
    fun dragElement(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?): Unit = unsupported("dragElement")
    fun linkItemsLabeled(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?, label: String?): Unit = unsupported("linkItemsLabeled")
    fun linkItemsTimed(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?, label: String?, extra: Long?): Unit = unsupported("linkItemsTimed")
    fun longPressElement(item: Page?, source: Metadata?, time: Long?): Unit = unsupported("longPressElement")
    fun attachItemValue(item: Page?, source: Metadata?, name: String?, value: Double?): Unit = unsupported("attachItemValue")
    fun attachItem(item: Page?, source: Metadata?): Unit = unsupported("attachItem")
    fun dropItem(item: Page): Unit = unsupported("dropItem")
    fun setTitle(title: String?): Unit = unsupported("setTitle")
    fun addItemAt(item: Page, time: Long?): Unit = unsupported("addItemAt")
    fun removeItemAt(item: Page, time: Long?): Unit = unsupported("removeItemAt")
    fun tapElement(item: Page): Unit = unsupported("tapElement")
    fun scrollToElement(item: Page): Unit = unsupported("scrollToElement")
    fun releaseItem(item: Page): Unit = unsupported("releaseItem")
    fun setItemCount(item: Page, count: Int): Unit = unsupported("setItemCount")
    /**
     * copyMetric takes a source and a target Request plus a time and a flag. Like the other metric
     * members, it has its own throwing default.
     */
    fun copyMetric(source: Request, target: Request, time: Long?, flag: Boolean): Unit = unsupported("copyMetric")
    fun setMode(mode: String): Unit = unsupported("setMode")
    fun refresh(): Unit = unsupported("refresh")
    fun setEndpoint(endpoint: String): Unit = unsupported("setEndpoint")
    fun setAttributes(attributes: Map<String, String>): Unit = unsupported("setAttributes")
    fun mergeAttributes(name: String, attributes: Map<String, String>, time: Long): Unit = unsupported("mergeAttributes")
    fun setLevel(level: Int): Unit = unsupported("setLevel")
    fun setRegion(region: String): Unit = unsupported("setRegion")
    fun setPriority(priority: Int): Unit = unsupported("setPriority")
}

/**
 * Each default passes its own member name as a literal, so renaming a member means renaming the
 * literal too. For example, unsupported("sync") throws with the message "ItemState.sync is not
 * supported by this driver". Being private and top-level, it is visible only within this file.
 */
private fun unsupported(member: String): Nothing =
    throw UnsupportedOperationException("ItemState.$member is not supported by this driver")

/** Completion callback of a metric call. */
interface Callback

/** A record handed to [ItemState.addRecord]. */
interface Event

/** Driver state that a replacement driver for the same device takes over ([ItemState.currentConfig]). */
interface Handler

/** Options listener of [ItemState.setOptions]. */
interface Listener

/** Source metadata of item links. */
interface Metadata

/** A value of [ItemState.putGroups]. */
interface Value
