// STAND-IN, not the real servers: a small replacement on this machine for the three quote servers that the
// handlers reach (Investing.com's streaming WebSocket, BNP Paribas' Lightstreamer WebSocket, Yahoo Finance's
// chart API). It speaks just what the handlers send and read, with the quotes of a table file
// ({ "<id>": { "price": …, "lastClose": … } }) read anew on each answer. Used by the tests and by stubs/run.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class QuoteServers(private val table: File, wsPort: Int = 0, httpPort: Int = 0) {

    private val started = CountDownLatch(1)
    private val pusher = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    // Investing under /echo/<server>/<session>/websocket, BNP's Lightstreamer under any other path
    private val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", wsPort)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) {}

        override fun onMessage(conn: WebSocket, message: String) {
            if (conn.resourceDescriptor.startsWith("/echo/")) investing(conn, message) else lightstreamer(conn, message)
        }
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0).apply {
        createContext(YAHOO_PATH) { exchange ->
            val id = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix(YAHOO_PATH), Charsets.UTF_8)
            val body = quote(id)?.let { (price, lastClose) ->
                """{"chart":{"result":[{"meta":{"regularMarketPrice":$price,"previousClose":$lastClose}}]}}"""
            }
            val bytes = (body ?: """{"chart":{"result":null,"error":{"code":"Not Found"}}}""").toByteArray()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    val investingUrl get() = "ws://127.0.0.1:${ws.port}"
    val bnpUrl get() = "ws://127.0.0.1:${ws.port}/lightstreamer"
    val yahooUrl get() = "http://127.0.0.1:${http.address.port}$YAHOO_PATH"

    fun start() {
        ws.isReuseAddr = true
        ws.start()
        http.start()
        started.await(10, TimeUnit.SECONDS)
        // Lightstreamer pushes a subscription's line again whenever its values change
        pusher.scheduleWithFixedDelay({
            ws.connections.filterNot { it.resourceDescriptor.startsWith("/echo/") }.forEach { pushUpdates(it) }
        }, 1, 1, TimeUnit.SECONDS)
    }

    fun stop() {
        pusher.shutdownNow()
        ws.stop(1000)
        http.stop(0)
    }

    private fun quote(id: String): Pair<BigDecimal, BigDecimal>? {
        val row = Json.parseToJsonElement(table.readText()).jsonObject[id]?.jsonObject ?: return null
        return BigDecimal(row.getValue("price").jsonPrimitive.content) to
            BigDecimal(row.getValue("lastClose").jsonPrimitive.content)
    }

    // Subscribe sets the pids of the connection; it and every heartbeat are answered with one "a" frame a known pid
    private fun investing(conn: WebSocket, message: String) {
        val event = Json.parseToJsonElement(message).jsonObject
        if (event["_event"]?.jsonPrimitive?.content == "bulk-subscribe") {
            conn.setAttachment(event.getValue("message").jsonPrimitive.content
                .split("%%").map { it.removePrefix("pid-").removeSuffix(":") })
        }
        conn.getAttachment<List<String>>()?.forEach { pid ->
            val (price, lastClose) = quote(pid) ?: return@forEach
            val data = buildJsonObject {
                put("last_numeric", JsonPrimitive(price))
                put("last_close", JsonPrimitive("%,.2f".format(Locale.US, lastClose)))
            }
            val inner = buildJsonObject { put("message", JsonPrimitive("pid-$pid::$data")) }
            conn.send("a" + JsonArray(listOf(JsonPrimitive(inner.toString()))))
        }
    }

    private fun lightstreamer(conn: WebSocket, message: String) {
        when {
            message == "wsok" -> conn.send("WSOK\r\n")
            message.startsWith("create_session") -> conn.send("CONOK,S${conn.hashCode()},50000,5000,*\r\n")
            message.startsWith("control") -> {
                // each request line: its subscription, and the last line sent for it
                val subscriptions = message.split("\r\n").drop(1).map { request ->
                    val params = request.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                    Subscription(params.getValue("LS_subId"), params.getValue("LS_group"),
                        URLDecoder.decode(params.getValue("LS_schema"), Charsets.UTF_8).split(" "))
                }
                conn.setAttachment(subscriptions)
                pushUpdates(conn)
            }
        }
    }

    private class Subscription(val subId: String, val group: String, val schema: List<String>, var sent: String? = null)

    // "U,<subId>,1,<values in the schema's order>": '#' for a field with no value (sizes, quote time, greeks)
    private fun pushUpdates(conn: WebSocket) {
        conn.getAttachment<List<Subscription>>()?.forEach { sub ->
            val (price, lastClose) = quote(sub.group) ?: return@forEach
            val values = sub.schema.map {
                when (it) {
                    "symbol" -> sub.group
                    "bid", "ask", "last" -> price.toPlainString()
                    "reference" -> lastClose.toPlainString()
                    "currentleverage" -> "1"
                    else -> "#"
                }
            }
            val line = "U,${sub.subId},1,${values.joinToString("|")}\r\n"
            if (line != sub.sent && conn.isOpen) {
                sub.sent = line
                conn.send(line)
            }
        }
    }

    companion object {
        private const val YAHOO_PATH = "/v8/finance/chart/"
    }
}

// stubs/run: QuoteServers <table> <WebSocket port> <HTTP port>, until the process is ended
fun main(args: Array<String>) {
    QuoteServers(File(args[0]), args[1].toInt(), args[2].toInt()).start()
}
