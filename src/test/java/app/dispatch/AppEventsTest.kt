/*
 * Drives kinds 18, 19, 20 and 26 against the process-wide EventQueue, so setUp cancels any timer
 * flush, clears the buffers and deletes the persisted file before each test. Tests run in name
 * order, which puts the failing-persist case, whose CrashShield flag outlives the test, after the
 * rest.
 */
package app.dispatch

import android.content.Context
import android.os.Bundle
import auth.SdkRuntime
import bridge.SdkCore
import com.google.gson.JsonParser
import events.EventBuffer
import events.EventLogger
import events.EventPersistence
import events.EventQueue
import events.FlushBehavior
import events.LoggedEvent
import events.TokenAppKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.TokenAccess
import java.io.File
import java.util.concurrent.TimeUnit

/** App events: queue (18), persist (19), kits at start (20), report (26). The last test flags EventQueue. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppEventsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val key = TokenAppKey("token", "app")
    private val file = File(context.filesDir, EventPersistence.FILE_NAME)

    @Before
    fun setUp() {
        SdkRuntime.init(context, "app")
        // Cancelling without interrupting keeps a leftover timer flush from emptying buffers
        // mid-test.
        EventQueue.scheduledFlush?.cancel(false)
        EventQueue.scheduledFlush = null
        EventQueue.eventCollection.buffers.clear()
        file.delete()
    }

    /**
     * The executor has one thread, so once this empty task finishes, every task posted before it,
     * such as EventLogger's kind 18, has run. getBuffer creates an empty buffer for an unseen key.
     */
    private fun queued(key: TokenAppKey): List<LoggedEvent> {
        EventQueue.executor.submit {}.get()
        return EventQueue.eventCollection.getBuffer(key).events
    }

    /**
     * The key EventLogger builds: the current token's string, or null, with the app id given to
     * SdkRuntime.
     */
    private fun loggerKey() = TokenAppKey(TokenAccess.currentToken()?.token, "app")

    /**
     * One entry per persisted line: the size of its events array.
     */
    private fun persistedEvents() = file.readLines().map { JsonParser.parseString(it).asJsonObject["events"].asJsonArray.size() }

    @Test
    fun kind18SchedulesOneFlushAndFlushesPastOneHundred() {
        TaskDispatcher(18, key, LoggedEvent("first", null)).run()
        val flush = EventQueue.scheduledFlush!!
        // getDelay truncates to whole seconds, so the roughly 15-second delay reads as 14 or 15.
        assertTrue(flush.getDelay(TimeUnit.SECONDS) in 14..15)
        SdkCore.setFlushBehavior(FlushBehavior.EXPLICIT_ONLY)
        // Under EXPLICIT_ONLY, these 102 events neither flush nor schedule another timer.
        repeat(101) { TaskDispatcher(18, key, LoggedEvent("more", null)).run() }
        assertSame(flush, EventQueue.scheduledFlush)
        assertEquals(102, queued(key).size)
        SdkCore.setFlushBehavior(FlushBehavior.AUTO)
        // Back on AUTO, the 103rd event passes one hundred, and all 103 events go out as one line.
        TaskDispatcher(18, key, LoggedEvent("last", null)).run()
        assertEquals(0, queued(key).size)
        assertEquals(listOf(103), persistedEvents())
    }

    @Test
    fun kind19PersistsAndEmptiesABuffer() {
        val buffer = EventBuffer()
        buffer.addEvent(LoggedEvent("a", Bundle().apply { putString("p", "v") }))
        TaskDispatcher(19, key, buffer).run()
        assertTrue(buffer.events.isEmpty())
        assertTrue(file.readText().contains("\"accessToken\":\"token\""))
        assertEquals(listOf(1), persistedEvents())
    }

    @Test
    fun kind20LogsTheKitsOnlyWhenTheStoredMaskDiffers() {
        val preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        // The stored mask 5 differs from the current one, which the test expects to be 0, so one
        // initialize event is logged and 0 is stored; the second run finds the masks equal and
        // logs nothing.
        preferences.edit().putInt("kitsBitmask", 5).commit()
        TaskDispatcher(20, context, EventLogger(context, null)).run()
        assertEquals(listOf("fb_sdk_initialize"), queued(loggerKey()).map { it.name })
        assertEquals(0, preferences.getInt("kitsBitmask", -1))
        TaskDispatcher(20, context, EventLogger(context, null)).run()
        assertEquals(1, queued(loggerKey()).size)
    }

    @Test
    fun kind26ReportsAnEventUnderItsKey() {
        TaskDispatcher(26, "purchase", Bundle().apply { putInt("value", 3) }).run()
        val event = queued(loggerKey()).single()
        assertEquals("purchase", event.name)
        assertEquals(mapOf("value" to 3), event.values)
    }

    @Test
    fun whenPersistingFailsTheQueueIsFlaggedAndDropsEvents() {
        // A directory at the file's path makes the append throw before the clear, so the event
        // stays; kind 18 events sent later are dropped.
        file.mkdirs()
        val buffer = EventBuffer()
        buffer.addEvent(LoggedEvent("a", null))
        TaskDispatcher(19, key, buffer).run()
        assertEquals(1, buffer.events.size)
        TaskDispatcher(18, key, LoggedEvent("dropped", null)).run()
        assertTrue(queued(key).isEmpty())
    }
}
