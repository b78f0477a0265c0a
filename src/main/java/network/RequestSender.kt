package network

import text.TextEncoding
import java.net.HttpURLConnection
import java.net.URL

/** Posts JSON bodies to the backend at [baseUrl]; the project's one transport. */
class RequestSender(private val baseUrl: String) {
    /** Posts [body] to [path] and returns the HTTP status. */
    fun send(path: String, body: String): Int {
        val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(TextEncoding.charset)) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
