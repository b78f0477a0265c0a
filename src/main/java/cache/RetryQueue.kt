package cache

/** Items waiting to be sent, and the status codes that decide whether failed ones are retried. */
object RetryQueue {
    /** Statuses that need no retry. */
    val skippedCodes = arrayOf(200, 202)

    /** Statuses that a retry can fix. */
    val retryCodes = arrayOf(429, 503, 504)

    var retryCount = 0

    private val pending = ArrayList<Any?>()

    fun pendingItems(): MutableList<Any?> = pending
}
