// Stand-in for Flutter's Firebase Database plugin: called members only.
package io.flutter.plugins.firebase.database

import com.google.android.gms.tasks.TaskCompletionSource

class TransactionExecutor {
    val completion = TaskCompletionSource<MutableMap<String?, Any?>?>()

    companion object {
        /** Completes the executor's transaction with [args]. */
        fun a(executor: TransactionExecutor, args: MutableMap<String?, Any?>?) {
            executor.completion.setResult(args)
        }
    }
}
