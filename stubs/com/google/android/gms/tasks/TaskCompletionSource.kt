// Stand-in for Google Play services' TaskCompletionSource: called members only.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    private var value: T? = null

    fun setResult(result: T) {
        value = result
    }

    fun getResult(): T? = value
}
