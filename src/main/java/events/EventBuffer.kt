package events

/** The events queued under one key. */
class EventBuffer {
    val events = ArrayList<LoggedEvent>()

    fun addEvent(event: LoggedEvent) {
        events.add(event)
    }
}
