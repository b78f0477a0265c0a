// Stand-in for androidx.credentials: called members only.
package androidx.credentials

fun interface CredentialManagerCallback<R, E> {
    fun onResult(result: R)
}
