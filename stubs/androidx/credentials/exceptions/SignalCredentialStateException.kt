// Stand-in for androidx.credentials: called members only.
package androidx.credentials.exceptions

open class SignalCredentialStateException : Exception()
