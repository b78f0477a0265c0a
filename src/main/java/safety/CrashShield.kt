package safety

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Flags the objects whose work threw, so that their later work is skipped. */
object CrashShield {
    private const val TAG = "CrashShield"
    private val crashing = ConcurrentHashMap.newKeySet<Any>()

    fun handleThrowable(t: Throwable, o: Any) {
        Log.e(TAG, "Disabling $o after an error", t)
        crashing.add(o)
    }

    fun isObjectCrashing(o: Any): Boolean = o in crashing
}
