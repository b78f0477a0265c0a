/*
 * Prints rather than asserts. It sets up the application and a BackendServer, then runs kinds 24,
 * 26, 28 and 14, and shows the retry queue, the queued events, the requests the backend got and
 * the pipeline's total.
 */
package app.dispatch

import android.os.Bundle
import auth.SdkRuntime
import backend.BackendServer
import cache.RetryQueue
import events.EventQueue
import indexing.ViewIndexer
import network.RequestSender
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** README's example: the host's part, then four kinds on real objects, printing what each produced. */
@RunWith(RobolectricTestRunner::class)
class DispatchExample {
    @Test
    fun run() {
        val backend = BackendServer()
        SdkRuntime.init(RuntimeEnvironment.getApplication(), "example-app")

        // 503 is one of RetryQueue's retry codes, so the item is requeued.
        TaskDispatcher(24, 503, mutableListOf<Any?>("order-1")).run()
        println("24 retry queue after a 503: ${RetryQueue.pendingItems()}")

        TaskDispatcher(26, "purchase", Bundle().apply { putInt("value", 3) }).run()
        // Waits for the single-threaded event executor, so the kind 26 event is queued before it
        // is read.
        EventQueue.executor.submit {}.get()
        val queued = EventQueue.eventCollection.buffers.values.flatMap { buffer -> buffer.events.map { it.name + it.values } }
        println("26 queued app events: $queued")

        TaskDispatcher(28, "{\"class\":\"android.widget.TextView\"}", ViewIndexer(RequestSender(backend.url))).run()
        println("28 backend received: ${backend.requests}")

        val processor = AsyncProcessor()
        TaskDispatcher(14, processor, TotalCounter(listOf("a.pdf", "b.docx"))).run()
        println("14 pipeline total: ${processor.totalCount}")
        backend.stop()
    }
}
