package dev.solroto.tasmee

import android.content.Context
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Serves the app's assets over HTTP on the loopback address, at a free port, so the engine page
 * loads in the WebView from an http origin.
 */
class LocalServer(private val context: Context) {
    @Volatile private var socket: ServerSocket? = null

    /** Starts serving, once; returns the origin, such as http://127.0.0.1:40123. */
    @Synchronized
    fun start(): String {
        val server = socket ?: ServerSocket(0, 16, InetAddress.getLoopbackAddress()).also { s ->
            socket = s
            Thread({ serve(s) }, "tasmee-server").apply { isDaemon = true }.start()
        }
        return "http://127.0.0.1:${server.localPort}"
    }

    fun stop() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun serve(server: ServerSocket) {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: return
            Thread { runCatching { client.use(::answer) } }.apply { isDaemon = true }.start()
        }
    }

    private fun answer(client: Socket) {
        val reader = client.getInputStream().bufferedReader()
        val request = reader.readLine() ?: return
        // The headers are read to their end, then a GET of the path answers with that asset.
        while (!reader.readLine().isNullOrEmpty()) continue
        val path = request.split(' ').getOrElse(1) { "/" }.substringBefore('?').trimStart('/')
        val body = runCatching { context.assets.open(path).use { it.readBytes() } }.getOrNull()
        val type = when (path.substringAfterLast('.')) {
            "html" -> "text/html; charset=utf-8"
            "js" -> "text/javascript"
            "json" -> "application/json"
            "wasm" -> "application/wasm"
            else -> "application/octet-stream"
        }
        val head = if (body == null) "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
            else "HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n"
        val out = client.getOutputStream()
        out.write("${head}Connection: close\r\n\r\n".toByteArray())
        body?.let(out::write)
        out.flush()
    }
}
