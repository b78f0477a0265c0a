package events

/** The queued events, one buffer per key. */
class EventCollection {
    val buffers = HashMap<TokenAppKey, EventBuffer>()

    fun getBuffer(key: TokenAppKey): EventBuffer = buffers.getOrPut(key) { EventBuffer() }

    fun eventCount(): Int = buffers.values.sumOf { it.events.size }
}
