// Stand-in for the backend server that the code posts to: keeps each POST's path and body
// and answers [status]. Tests and the example start it and give its url to RequestSender.
package backend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer {
    /** Each POST's path and body, in order. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    @Volatile
    var status = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path to exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}
