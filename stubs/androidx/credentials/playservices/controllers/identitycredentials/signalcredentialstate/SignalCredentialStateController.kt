// Stand-in for androidx.credentials' Play services controller: called members only.
package androidx.credentials.playservices.controllers.identitycredentials.signalcredentialstate

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.SignalCredentialStateResponse
import androidx.credentials.exceptions.SignalCredentialStateException

object SignalCredentialStateController {
    /** Hands the response to the callback. */
    fun e(
        callback: CredentialManagerCallback<SignalCredentialStateResponse?, SignalCredentialStateException>?,
        response: SignalCredentialStateResponse?,
    ) {
        callback?.onResult(response)
    }
}
