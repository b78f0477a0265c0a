/*
 * Keeps one process-wide flush behavior, AUTO until setFlushBehavior changes it.
 */
package bridge

import events.FlushBehavior

object SdkCore {
    private var flushBehavior = FlushBehavior.AUTO

    fun getFlushBehavior(): FlushBehavior = flushBehavior

    fun setFlushBehavior(behavior: FlushBehavior) {
        flushBehavior = behavior
    }
}
