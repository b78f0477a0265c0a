// Stand-in for Flutter's Firebase Core plugin: called members only.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource

object FlutterFirebaseCorePlugin {
    /** Completes [tcs] with a map naming the app [name]. */
    fun m(tcs: TaskCompletionSource<MutableMap<String?, Any?>?>, name: String) {
        tcs.setResult(hashMapOf("name" to name))
    }
}
