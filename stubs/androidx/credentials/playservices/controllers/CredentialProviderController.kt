// Stand-in for androidx.credentials' Play services controller: called members only.
package androidx.credentials.playservices.controllers

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException

object CredentialProviderController {
    /** Hands the response to the callback. */
    fun a(callback: CredentialManagerCallback<CreateCredentialResponse?, CreateCredentialException>?, response: Any?) {
        callback?.onResult(response as CreateCredentialResponse?)
    }
}
