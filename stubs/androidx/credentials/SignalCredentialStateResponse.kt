// Stand-in for androidx.credentials: called members only.
package androidx.credentials

open class SignalCredentialStateResponse
