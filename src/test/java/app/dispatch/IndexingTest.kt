/*
 * Each test gets a fresh BackendServer and an indexer that posts to it; tearDown cancels the
 * indexer's timer and stops the backend, so no capture outlives its test. The root is a layout
 * holding one TextView reading hello, so a sent capture can be spotted by that text. Name order
 * keeps the failure case last.
 */
package app.dispatch

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import auth.SdkRuntime
import backend.BackendServer
import indexing.IndexingTask
import indexing.ViewIndexer
import network.RequestSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import views.InputTracker
import java.util.Timer
import java.util.TimerTask

/** Input tracking (21) and view indexing (27, 28). The last test flags ViewIndexer. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class IndexingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendServer()
    private val indexer = ViewIndexer(RequestSender(backend.url))
    private val root = LinearLayout(context).apply { addView(TextView(context).apply { text = "hello" }) }

    @Before
    fun setUp() {
        SdkRuntime.init(context, "app")
    }

    @After
    fun tearDown() {
        indexer.timer?.cancel()
        backend.stop()
    }

    @Test
    fun kind21TracksEditTextsOnceAndIgnoresOtherViews() {
        val tracker = InputTracker()
        val input = EditText(context)
        // Adding the same EditText twice leaves one entry, since the tracker holds a set; a plain
        // View is no EditText, so it is skipped.
        TaskDispatcher(21, input, tracker).run()
        TaskDispatcher(21, input, tracker).run()
        TaskDispatcher(21, View(context), tracker).run()
        assertEquals(listOf(input), tracker.trackedViews.toList())
    }

    @Test
    fun kind27ReplacesTheTimerAndResendsAnUnchangedCapture() {
        // A direct run sends the first capture.
        IndexingTask(indexer, root).run()
        val old = Timer()
        indexer.timer = old
        TaskDispatcher(27, indexer, IndexingTask(indexer, root)).run()
        // A cancelled Timer rejects new tasks with IllegalStateException, which shows that kind 27
        // cancelled the old timer.
        assertThrows(IllegalStateException::class.java) { old.schedule(object : TimerTask() { override fun run() {} }, 0) }
        val deadline = System.currentTimeMillis() + 5000
        // Polls in 20 ms steps, for up to five seconds, while the digest is null, then expects a
        // second request that carries the same tree.
        while (indexer.previousDigest == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, backend.requests.size)
        assertEquals("/app_indexing", backend.requests[1].first)
        assertTrue(backend.requests[1].second.contains("hello"))
    }

    @Test
    fun kind28SendsOnlyChangedCaptures() {
        TaskDispatcher(28, "{\"a\":1}", indexer).run()
        // Same capture, same digest: the second call sends nothing.
        TaskDispatcher(28, "{\"a\":1}", indexer).run()
        assertEquals(1, backend.requests.size)
        assertTrue(backend.requests[0].second.contains("\"app_id\":\"app\""))
        TaskDispatcher(28, "{\"a\":2}", indexer).run()
        assertEquals(2, backend.requests.size)
    }

    @Test
    fun whenSendingFailsTheIndexerIsFlaggedAndDoesNothing() {
        // With the backend stopped, the post cannot connect; afterwards kind 27 is skipped too,
        // leaving no timer and no digest.
        backend.stop()
        TaskDispatcher(28, "{}", indexer).run()
        TaskDispatcher(27, indexer, IndexingTask(indexer, root)).run()
        assertNull(indexer.timer)
        assertNull(indexer.previousDigest)
    }
}
