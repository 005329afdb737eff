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
    private val slowPaths = ConcurrentHashMap.newKeySet<String>()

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

    /** Serves body at path; a slow path sends about 80 KB a second. */
    fun serve(path: String, body: ByteArray, slow: Boolean = false) {
        files[path] = body
        if (slow) slowPaths += path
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
            return send(exchange, path, body, 0, body.size)
        }
        val first = range[0].toInt()
        val last = range.getOrNull(1)?.toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $first-$last/${body.size}")
        exchange.sendResponseHeaders(206, (last - first + 1).toLong())
        send(exchange, path, body, first, last - first + 1)
    }

    private fun send(exchange: HttpExchange, path: String, body: ByteArray, offset: Int, length: Int) {
        if (path !in slowPaths) return exchange.responseBody.write(body, offset, length)
        for (chunk in offset until offset + length step 4096) {
            exchange.responseBody.write(body, chunk, minOf(4096, offset + length - chunk))
            exchange.responseBody.flush()
            Thread.sleep(50)
        }
    }

    override fun close() = server.stop(0)
}
