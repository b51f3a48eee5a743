// Stand-ins for the servers the app calls, on this machine (the app's settings point at port 8765):
// the content API, which serves stubs/content/<name>.json, and the TWC alert registration service,
// which keeps each device's registrations by alert type.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

object StubServers {
    const val PORT = 8765

    /** "device/type" to "lat=..&lng=..". */
    val twcRegistrations = ConcurrentHashMap<String, String>()
    var contentDir = File("stubs/content")
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/content/") { exchange ->
                val file = File(contentDir, exchange.requestURI.path.removePrefix("/content/") + ".json")
                if (file.isFile) exchange.reply(200, file.readText()) else exchange.reply(404)
            }
            createContext("/twc/registrations/") { exchange ->
                val key = exchange.requestURI.path.removePrefix("/twc/registrations/")
                when (exchange.requestMethod) {
                    "PUT" -> exchange.reply(200).also { twcRegistrations[key] = exchange.requestURI.query ?: "" }
                    "DELETE" -> exchange.reply(if (twcRegistrations.remove(key) != null) 200 else 404)
                    else -> exchange.reply(405)
                }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun HttpExchange.reply(status: Int, body: String = "") {
        val bytes = body.toByteArray()
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
