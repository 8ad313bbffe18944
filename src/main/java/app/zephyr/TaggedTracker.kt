package app.zephyr

/**
 * A driver that automatically adds a set of default tags (launch arguments) to every
 * app launch; all other calls go to the delegate unchanged.
 *
 * @param delegate  The underlying driver.
 * @param defaultTags Tags merged into the options of every launch.
 */
class TaggedTracker(
    private val delegate: ItemState,
    private val defaultTags: Map<String, String>,
) : ItemState {

    /**
     * Even a plain launch goes through launchAppWith, so the delegate's own launchApp is never
     * reached through this wrapper. The options built here carry defaultTags as their only tags,
     * so an empty map still produces RequestOptions, just with no tags. The map is kept as given,
     * not copied, so changes to it made after construction show up in later launches.
     */
    override fun launchApp(name: String) {
        delegate.launchAppWith(name, RequestOptions(tags = defaultTags))
    }

    /**
     * The caller's options are not passed on as they are: withTags folds defaultTags into them
     * first. Any clash between a caller tag and a default tag with the same key is settled by
     * withTags, not here. This method and launchApp are the only places in this class where tags
     * are added.
     */
    override fun launchAppWith(name: String, options: RequestOptions) {
        delegate.launchAppWith(name, options.withTags(defaultTags))
    }

    /**
     * From here on, every call forwards its arguments to the delegate unchanged and returns the
     * delegate's result. Metric calls, including recordMetricAt and recordMetricSample, do not
     * receive defaultTags, even where they take an options argument.
     */
    override fun recordMetric(metric: Request) = delegate.recordMetric(metric)
    override fun recordMetricAt(metric: Request, time: Long?, options: Callback?) = delegate.recordMetricAt(metric, time, options)
    override fun removeMetricAt(metric: Request, time: Long?, options: Callback?) = delegate.removeMetricAt(metric, time, options)
    override fun recordMetricSample(metric: Request, count: Int, time: Long?, options: Callback?, flag: Boolean) = delegate.recordMetricSample(metric, count, time, options, flag)
    override fun recordMetricTime(metric: Request, time: Long?) = delegate.recordMetricTime(metric, time)
    override fun removeMetric(metric: Request) = delegate.removeMetric(metric)
    /**
     * An Event handed to addRecord goes straight to the delegate, so it skips the tag merge that
     * launchApp and launchAppWith apply.
     */
    override fun addRecord(event: Event) = delegate.addRecord(event)
    override fun currentConfig() = delegate.currentConfig()
    override fun applyConfig(config: Handler) = delegate.applyConfig(config)
    override fun setOptions(options: Listener?) = delegate.setOptions(options)
    override fun sync() = delegate.sync()

    /**
     * Null names, nullable times and nullable options in the calls below are forwarded as null.
     * This class adds no defaults or checks of its own, so how null, empty or out-of-range values
     * are handled depends only on the delegate.
     */
    override fun setUserName(name: String?) = delegate.setUserName(name)
    override fun markVisible(name: String) = delegate.markVisible(name)
    override fun startSession(name: String) = delegate.startSession(name)
    override fun normalizeKey(key: String) = delegate.normalizeKey(key)
    override fun readValue(name: String) = delegate.readValue(name)
    override fun pause() = delegate.pause()
    override fun resume() = delegate.resume()
    override fun reset() = delegate.reset()
    override fun elapsedMillis() = delegate.elapsedMillis()
    override fun currentName() = delegate.currentName()
    override fun trimValue(value: String) = delegate.trimValue(value)
    override fun setHeaders(name: String, headers: Map<String, String>) = delegate.setHeaders(name, headers)
    override fun setTag(tag: String) = delegate.setTag(tag)
    override fun formatRatio(name: String, ratio: Double) = delegate.formatRatio(name, ratio)
    override fun formatValue(name: String, value: String) = delegate.formatValue(name, value)
    override fun setRatio(ratio: Double) = delegate.setRatio(ratio)
    override fun keyOfItem(item: Page) = delegate.keyOfItem(item)
    override fun setFlag(name: String, first: Boolean, second: Boolean) = delegate.setFlag(name, first, second)
    override fun setScreenName(name: String?) = delegate.setScreenName(name)
    override fun isActive() = delegate.isActive()
    override fun isItemReady(item: Page) = delegate.isItemReady(item)
    override fun resolveTemplate(name: String, values: List<String>) = delegate.resolveTemplate(name, values)
    override fun listItems(item: Page) = delegate.listItems(item)
    override fun stop() = delegate.stop()
    override fun formatItem(name: String?, item: Page?) = delegate.formatItem(name, item)
    override fun setPosition(x: Double, y: Double) = delegate.setPosition(x, y)
    override fun totalMillis() = delegate.totalMillis()
    override fun mapValue(name: String, transform: (String) -> String) = delegate.mapValue(name, transform)
    override fun readText(item: Page) = delegate.readText(item)
    override fun setRetries(retries: Int) = delegate.setRetries(retries)
    override fun setEnabled(enabled: Boolean) = delegate.setEnabled(enabled)
    override fun unwrapValue(value: String?) = delegate.unwrapValue(value)
    override fun setAlias(alias: String) = delegate.setAlias(alias)
    override fun endSession() = delegate.endSession()
    override fun currentSnapshot() = delegate.currentSnapshot()
    override fun isItemEnabled(item: Page) = delegate.isItemEnabled(item)
    override fun typeInto(item: Page, label: String) = delegate.typeInto(item, label)
    override fun setKey(key: String) = delegate.setKey(key)
    override fun setSource(source: String) = delegate.setSource(source)
    override fun findGroup(name: String, key: String) = delegate.findGroup(name, key)
    override fun clearItem(item: Page) = delegate.clearItem(item)
    override fun setTimeout(time: Long?) = delegate.setTimeout(time)
    override fun registerName(name: String) = delegate.registerName(name)
    override fun clearPending() = delegate.clearPending()
    override fun setChannel(channel: String) = delegate.setChannel(channel)
    override fun lookupEntry(name: String) = delegate.lookupEntry(name)
    override fun hideItem(item: Page) = delegate.hideItem(item)
    override fun enableItem(item: Page) = delegate.enableItem(item)
    override fun setLabel(label: String) = delegate.setLabel(label)
    override fun addItem(item: Page) = delegate.addItem(item)
    override fun removeItem(item: Page) = delegate.removeItem(item)
    override fun commit() = delegate.commit()
    override fun setDelay(delay: Long) = delegate.setDelay(delay)
    override fun currentState() = delegate.currentState()
    override fun unregisterName(name: String) = delegate.unregisterName(name)
    override fun countItems(item: Page) = delegate.countItems(item)
    override fun currentLabel() = delegate.currentLabel()
    override fun attachSource(source: Metadata?) = delegate.attachSource(source)
    override fun setLimit(limit: Long?) = delegate.setLimit(limit)
    override fun putGroups(name: String, groups: Map<String, Value>) = delegate.putGroups(name, groups)
    /**
     * dragElement, linkItemsLabeled and linkItemsTimed stay separate calls on the delegate. The shorter ones are not
     * routed through linkItemsTimed, so each one reaches its own implementation on the delegate.
     */
    override fun dragElement(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?) = delegate.dragElement(first, second, source, count, time)
    override fun linkItemsLabeled(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?, label: String?) = delegate.linkItemsLabeled(first, second, source, count, time, label)
    override fun linkItemsTimed(first: Page, second: Page?, source: Metadata?, count: Int?, time: Long?, label: String?, extra: Long?) = delegate.linkItemsTimed(first, second, source, count, time, label, extra)
    override fun longPressElement(item: Page?, source: Metadata?, time: Long?) = delegate.longPressElement(item, source, time)
    override fun attachItemValue(item: Page?, source: Metadata?, name: String?, value: Double?) = delegate.attachItemValue(item, source, name, value)
    override fun attachItem(item: Page?, source: Metadata?) = delegate.attachItem(item, source)
    override fun dropItem(item: Page) = delegate.dropItem(item)
    override fun setTitle(title: String?) = delegate.setTitle(title)
    override fun addItemAt(item: Page, time: Long?) = delegate.addItemAt(item, time)
    override fun removeItemAt(item: Page, time: Long?) = delegate.removeItemAt(item, time)
    override fun tapElement(item: Page) = delegate.tapElement(item)
    override fun scrollToElement(item: Page) = delegate.scrollToElement(item)
    override fun releaseItem(item: Page) = delegate.releaseItem(item)
    override fun setItemCount(item: Page, count: Int) = delegate.setItemCount(item, count)
    override fun copyMetric(source: Request, target: Request, time: Long?, flag: Boolean) = delegate.copyMetric(source, target, time, flag)
    override fun setMode(mode: String) = delegate.setMode(mode)
    override fun refresh() = delegate.refresh()
    override fun setNumber(name: String, value: Long?) = delegate.setNumber(name, value)
    override fun setEndpoint(endpoint: String) = delegate.setEndpoint(endpoint)
    override fun setAttributes(attributes: Map<String, String>) = delegate.setAttributes(attributes)
    override fun mergeAttributes(name: String, attributes: Map<String, String>, time: Long) = delegate.mergeAttributes(name, attributes, time)
    override fun setLevel(level: Int) = delegate.setLevel(level)
    override fun setRegion(region: String) = delegate.setRegion(region)
    override fun setPriority(priority: Int) = delegate.setPriority(priority)
}
