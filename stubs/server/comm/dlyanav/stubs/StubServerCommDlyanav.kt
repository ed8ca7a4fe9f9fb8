// Shared plumbing of the two servers' replacements in stubs/: an HTTP server on this machine
// (JDK's com.sun.net.httpserver) that hands each request to a route and writes its JSON answer.
package comm.dlyanav.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request: its path, its query or form parameters, its body and its cookies. */
class StubRequest(val exchange: HttpExchange) {
    val path: String = exchange.requestURI.path
    val body = exchange.requestBody.bufferedReader().readText()
    val params: Map<String, String> = parse(exchange.requestURI.rawQuery, "&") +
        if (exchange.requestHeaders.getFirst("Content-Type") == "application/x-www-form-urlencoded") parse(body, "&") else emptyMap()
    val cookies = parse(exchange.requestHeaders.getFirst("Cookie"), "; ")

    private fun parse(text: String?, separator: String) = text.orEmpty().split(separator).filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

/** A status and a body: a JSON value, or raw bytes with their content type. */
class StubAnswer(val status: Int, val body: Any?, val contentType: String = "application/json")

abstract class StubServerCommDlyanav {
    private var server: HttpServer? = null

    /** Reads the data file again, so that a run starts from it. */
    abstract fun load()

    abstract fun route(request: StubRequest): StubAnswer

    /** Starts on that port of this machine, or, when already running, only reloads the data. */
    fun start(port: Int) {
        load()
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val answer = try { synchronized(this@StubServerCommDlyanav) { route(StubRequest(exchange)) } }
                    catch (e: Exception) { StubAnswer(500, mapOf("message" to e.toString())) }
                val bytes = answer.body as? ByteArray ?: Gson().toJson(answer.body).toByteArray()
                exchange.responseHeaders.add("Content-Type", answer.contentType)
                exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
