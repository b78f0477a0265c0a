package events

import android.util.Log
import app.dispatch.TaskDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/** The one queue of app events, flushed to EventPersistence. */
object EventQueue {
    private const val TAG = "EventQueue"
    val eventCollection = EventCollection()

    @Volatile
    var scheduledFlush: ScheduledFuture<*>? = null
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    val flushRunnable = Runnable {
        scheduledFlush = null
        flush(FlushReason.TIMER)
    }

    /** Hands every buffer to EventPersistence, through kind 19, under the collection's lock. */
    fun flush(reason: FlushReason) {
        Log.d(TAG, "Flushing events: $reason")
        synchronized(eventCollection) {
            for ((key, buffer) in eventCollection.buffers) TaskDispatcher(19, key, buffer).run()
        }
    }
}
