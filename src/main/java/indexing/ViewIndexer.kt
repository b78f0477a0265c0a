package indexing

import network.RequestSender
import java.util.Timer

/** Sends captures of the view tree for indexing through [sender]. */
class ViewIndexer(private val sender: RequestSender) {
    var timer: Timer? = null
    var previousDigest: String? = null

    /** Posts [request]; when the backend takes it, [digest] is kept, so an unchanged capture is skipped. */
    fun sendRequest(request: String, digest: String?) {
        if (sender.send(PATH, request) in 200..299) previousDigest = digest
    }

    companion object {
        const val TAG = "ViewIndexer"
        private const val PATH = "app_indexing"
    }
}
