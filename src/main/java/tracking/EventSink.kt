package tracking

/** Takes batches of events to store and dispatch. */
interface EventSink {
    fun send(events: MutableList<Any?>)
}
