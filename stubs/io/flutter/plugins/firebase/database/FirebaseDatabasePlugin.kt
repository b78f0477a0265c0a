// Stand-in for Flutter's Firebase Database plugin: called members only.
package io.flutter.plugins.firebase.database

import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseDatabasePlugin(private val constants: Map<String?, Any?>) {
    companion object {
        /** Completes [tcs] with a copy of the plugin's constants. */
        fun r(plugin: FirebaseDatabasePlugin, tcs: TaskCompletionSource<MutableMap<String?, Any?>?>) {
            tcs.setResult(HashMap(plugin.constants))
        }
    }
}
