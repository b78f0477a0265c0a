/*
 * Checks, under Robolectric, that TaskDispatcher kinds 9, 12, 15 and 16 set up tracking and move
 * events between the SQLite event store and a local HTTP backend. Each test runs kind 9 to build a
 * TrackerBundle and reaches the b_2 stream handler through its EventRouter. Events then enter
 * through kind 12 or 15, and kind 16 deletes the rows that were dispatched. The database and
 * backend belong to each test instance, and the backend is stopped after every test.
 */
package app.dispatch

import backend.BackendServer
import com.google.gson.JsonParser
import com.optimove.android.main.sdk_configs.configs.Configs
import com.optimove.android.main.sdk_configs.configs.OptitrackConfigs
import com.optimove.android.optistream.OptistreamEvent
import com.optimove.android.optistream.b_2
import common.Tuple
import identity.InstallationStore
import identity.UserIdentity
import network.RequestSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import setup.ComponentHolder
import storage.EventDatabase
import tracking.DataHolder
import tracking.EventRouter
import tracking.TrackerBundle
import java.util.LinkedList
import java.util.concurrent.TimeUnit

/** Tracking setup (9), the event sink (12) and the event store (15, 16). */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendServer()
    private val database = EventDatabase(context)

    @After
    fun stopBackend() {
        backend.stop()
    }

    /**
     * Kind 9 reads the queued calls from the holder's fourth field, which is a LinkedList of the
     * given Runnables.
     */
    private fun queue(vararg calls: Runnable) = DataHolder(1).apply { fourth = LinkedList(calls.toList()) }

    private fun setUpTracking(pending: DataHolder = queue()): DataHolder {
        val host = ComponentHolder(RequestSender(backend.url), InstallationStore(), database, UserIdentity(), context)
        val configs = Configs("app", OptitrackConfigs("token-1"), "realtime", "init", true, false)
        // Kind 9 leaves the built TrackerBundle in pending.first, which is where the callers read
        // it.
        TaskDispatcher(9, ComponentHolder(null, host, null, null, pending), configs).run()
        return pending
    }

    private fun streamHandler(): b_2 {
        val tracker = setUpTracking().first as TrackerBundle
        return (tracker.dataHolder!!.first as EventRouter).streamHandler
    }

    /**
     * atOnce becomes Metadata.realtime, which b_2 treats as "send now".
     */
    private fun event(atOnce: Boolean) = OptistreamEvent("screen", OptistreamEvent.Metadata(atOnce))

    /**
     * Returns the ids in ascending order, or an empty list when the table has no rows.
     */
    private fun storedIds(): List<Long> =
        database.readableDatabase.rawQuery("SELECT _id FROM optistream_events ORDER BY _id", null)
            .use { generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList() }

    @Test
    fun kind9SetsUpTheTrackerAndRunsTheQueuedCalls() {
        val ran = ArrayList<Int>()
        val pending = setUpTracking(queue({ ran.add(1) }, { ran.add(2) }))
        val tracker = pending.first as TrackerBundle
        assertEquals("token-1", tracker.trackerId)
        assertNotNull((tracker.dataHolder!!.first as EventRouter).realtimeClient.preferences)
        assertEquals(listOf(1, 2), ran)
        assertTrue((pending.fourth as LinkedList<*>).isEmpty())
        // The first call throws, so the exception reaches the caller, the second call never runs,
        // and both calls stay in the queue.
        val failing = queue({ error("broken") }, { ran.add(3) })
        assertThrows(IllegalStateException::class.java) { setUpTracking(failing) }
        assertEquals(listOf(1, 2), ran)
        assertEquals(2, (failing.fourth as LinkedList<*>).size)
    }

    @Test
    fun kind12StoresTheEventsOfTheBuiltSink() {
        val handler = streamHandler()
        TaskDispatcher(12, handler, mutableListOf<Any?>(event(false), event(false))).run()
        // Waits for an empty task on the handler's executor, so the storing work queued there can
        // finish before the rows are counted.
        handler.e.submit {}.get()
        assertEquals(2, storedIds().size)
        // The five-second dispatch that send scheduled is still pending, so it is cancelled to
        // keep it from posting later.
        assertFalse(handler.g!!.isDone)
        handler.g!!.cancel(false)
    }

    @Test
    fun kind15StoresAndDispatchesAtOnceWhenAnEventAsks() {
        val handler = streamHandler()
        TaskDispatcher(15, handler, arrayListOf(event(false))).run()
        assertEquals(1, storedIds().size)
        assertTrue(backend.requests.isEmpty())
        // Plants an hour-long pending dispatch so the test can see an at-once event cancel it.
        val scheduled = handler.e.schedule({}, 1, TimeUnit.HOURS)
        handler.g = scheduled
        TaskDispatcher(15, handler, arrayListOf(event(false), event(true))).run()
        assertTrue(scheduled.isCancelled)
        assertEquals("/optistream", backend.requests.single().first)
        // The single POST carries the one event stored earlier plus the two new ones, so the array
        // holds 3.
        assertEquals(3, JsonParser.parseString(backend.requests.single().second).asJsonArray.size())
        assertEquals(emptyList<Long>(), storedIds())
        assertFalse(handler.h)
    }

    @Test
    fun kind16RemovesDispatchedRowsAndDropsABrokenDatabase() {
        val handler = streamHandler()
        // With every post answered 500, no dispatch succeeds and all three rows stay stored.
        backend.status = 500
        TaskDispatcher(15, handler, arrayListOf(event(false), event(false), event(false))).run()
        val ids = storedIds()
        handler.h = true
        // A count of 2 with ids[1] as the highest id removes the first two rows and keeps only
        // ids[2].
        TaskDispatcher(16, handler, Tuple(2, ids[1].toString())).run()
        assertEquals(listOf(ids[2]), storedIds())
        assertEquals(1, backend.requests.size)
        assertFalse(handler.h)

        // Renaming the table makes kind 16's delete fail, which should drop the broken database.
        database.writableDatabase.execSQL("ALTER TABLE optistream_events RENAME TO moved")
        handler.h = true
        TaskDispatcher(16, handler, Tuple(0, ids[2].toString())).run()
        assertFalse(handler.h)
        // The file was deleted: the renamed table is gone and a new, empty store took its place.
        val tables = database.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE name = 'moved'", null)
        assertEquals(0, tables.use { it.count })
        assertEquals(emptyList<Long>(), storedIds())
    }
}
