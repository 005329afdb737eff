// Stand-in for the outside HTTP servers the app talks to, on this machine: it serves the files
// given to it (the GitHub Releases API's releases list, files to download, with byte ranges) and
// is the analytics (Meta Pixel) endpoint, which answers every GET under /tr/ and records its event.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StubHttpServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Each analytics event received: its query parameters (id, ev, cd[...]). */
    val events = CopyOnWriteArrayList<Map<String, String>>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun serve(path: String, body: ByteArray) {
        files[path] = body
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/tr/")) {
            events += exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            exchange.sendResponseHeaders(200, -1)
            return
        }
        val body = files[path] ?: return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", if (path.endsWith(".json")) "application/json" else java.net.URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        if (range == null) {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            return
        }
        val first = range[0].toInt()
        val last = range.getOrNull(1)?.toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
        exchange.sendResponseHeaders(206, (last - first + 1).toLong())
        exchange.responseBody.write(body, first, last - first + 1)
    }

    override fun close() = server.stop(0)
}
