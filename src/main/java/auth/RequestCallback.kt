package auth

/** Called with the response of a request; the caller hands it in. */
fun interface RequestCallback {
    fun onCompleted(response: RequestResponse)
}
