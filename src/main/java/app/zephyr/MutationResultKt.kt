package app.zephyr

/** Returns [detail] marked retryable when [retryable] is `false`, else [detail] unchanged. */
fun markRetryable(detail: ResultDetail, retryable: Boolean?): ResultDetail =
  if (retryable == false) detail.copy(retryable = true) else detail
