/*
 * Writes formatted error messages to the Android log under one tag.
 */
package logging

import android.util.Log

object SdkLogger {
    private const val TAG = "SdkLogger"

    fun error(format: String, vararg args: Any?) {
        Log.e(TAG, String.format(format, *args))
    }
}
