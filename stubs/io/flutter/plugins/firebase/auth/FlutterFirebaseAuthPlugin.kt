// Stand-in for Flutter's Firebase Auth plugin: called members only.
package io.flutter.plugins.firebase.auth

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseAuthPlugin(private val constants: Map<String?, Any?>) {
    companion object {
        /** Completes [tcs] with a copy of the plugin's constants. */
        fun K(plugin: FlutterFirebaseAuthPlugin, tcs: TaskCompletionSource<MutableMap<String?, Any?>?>) {
            tcs.setResult(HashMap(plugin.constants))
        }
    }
}
