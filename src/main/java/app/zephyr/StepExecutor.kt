package app.zephyr

/** Runs a list of items in order with retries and continue-on-failure, reporting to a [StepObserver]. */
class StepExecutor<T>(
    private val items: List<T>,
    private val taskKeyOf: (Int, T) -> TaskKey,
    private val nameOf: (T) -> String,
    private val cancelCheck: () -> Boolean,
) {
    suspend fun execute(observer: StepObserver<T>): StepResult =
        throw NotImplementedError("issue 3: step executor loop")

    companion object {
        /** The number of attempts a step with this key gets. */
        fun indexOf(key: TaskKey): Int = key.maxAttempts
    }
}
