/*
 * Checks what kind 24 leaves in the process-wide RetryQueue, and what a step sees when it runs.
 */
package app.dispatch

import cache.RetryQueue
import lifecycle.Sequencer
import lifecycle.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The retry queue (24) and the sequencer (the last branch). */
@RunWith(RobolectricTestRunner::class)
class RetryAndSequencerTest {
    @Test
    fun kind24RequeuesOnRetryCodesFiveTimesThenClears() {
        val pending = RetryQueue.pendingItems()
        pending.add("newer")
        // 200 needs no retry and 404 is no retry code, so neither batch lands in the queue.
        TaskDispatcher(24, 200, mutableListOf<Any?>("sent")).run()
        TaskDispatcher(24, 404, mutableListOf<Any?>("lost")).run()
        assertEquals(listOf("newer"), pending)
        // Each retry code puts its batch at the front: 429, 503, 504, 503, 503 give 503, 503, 504,
        // 503, 429 ahead of newer.
        for (code in listOf(429, 503, 504, 503, 503)) TaskDispatcher(24, code, mutableListOf<Any?>(code)).run()
        assertEquals(listOf(503, 503, 504, 503, 429, "newer"), pending)
        assertEquals(5, RetryQueue.retryCount)
        // A sixth retry after five empties the queue and resets the count.
        TaskDispatcher(24, 429, mutableListOf<Any?>("sixth")).run()
        assertEquals(emptyList<Any?>(), pending)
        assertEquals(0, RetryQueue.retryCount)
    }

    @Test
    fun lastBranchMakesTheStepCurrentAfterItsAction() {
        val seen = ArrayList<Any?>()
        val sequencer = Sequencer { seen.add("changed") }
        val step = Step { seen.add(sequencer.current) }
        TaskDispatcher(99, sequencer, step).run()
        assertSame(step, sequencer.current)
        // The action saw current still null, and onChanged ran after it; an action that throws
        // leaves the old step current.
        assertEquals(listOf(null, "changed"), seen)
        assertThrows(IllegalStateException::class.java) { TaskDispatcher(-1, sequencer, Step { error("failed") }).run() }
        assertSame(step, sequencer.current)
    }
}
