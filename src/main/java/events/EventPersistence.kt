package events

import auth.SdkRuntime
import json.JsonSerializer
import java.io.File

object EventPersistence {
    const val FILE_NAME = "persisted_app_events.json"

    /** Appends the buffer's events, with their key, as one JSON line to the file, then empties the buffer. */
    fun persistEvents(key: TokenAppKey, buffer: EventBuffer) {
        if (buffer.events.isEmpty()) return
        val line = JsonSerializer().serialize(mapOf("key" to key, "events" to buffer.events))
        File(SdkRuntime.getApplicationContext().filesDir, FILE_NAME).appendText(line + "\n")
        buffer.events.clear()
    }
}
