/*
 * Streams live price updates over a websocket and applies them to the shares that have an
 * investing source. run builds the socket URL from a configurable base, a random server number and
 * a session id, and collects the investing ids of all shares. When the connection opens, a
 * background thread subscribes to those ids and then sends heartbeats until it fails. Each data
 * frame is unwrapped through two layers of escaped JSON, split into a pid and a payload, parsed
 * into current and previous prices, and handed to the matching share. On close or error, status
 * becomes an error marker and all investing data is removed.
 */
package org.elvilio.handlers

import java.math.BigDecimal
import java.net.URI
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.elvilio.ShareHandler
import org.elvilio.event.HeartbeatEvent
import org.elvilio.event.SubscribeEvent
import org.elvilio.model.Share
import org.elvilio.model.ShareData
import org.elvilio.model.ShareInvestingSource
import org.elvilio.model.ShareSourceType
import org.elvilio.utils.Constants.COLOR_RED
import org.elvilio.utils.Constants.HEARTBEAT_DELAY
import org.elvilio.utils.StringFormat

class WebsocketHandler: Handler() {
    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        internal val STATUS_ERROR = StringFormat.formatString("\uDB81\uDDAAI ") { color(COLOR_RED) }
    }

    override var status: String? = null

    // A new server number is picked on every access
    private val randomServer: Int
        get() = Random.nextInt(1000)
    /**
     * Eight characters drawn from a 32-character alphabet, fixed for the lifetime of this handler,
     * unlike randomServer.
     */
    private val randomSessionId = buildString {
        val characters = "abcdefghijklmnopqrstuvwxyz012345"
        repeat(8) {
            val r = Random.nextInt(characters.length)
            append(characters[r])
        }
    }

    override fun run(shareHandler: ShareHandler) {
        // The system property investing.url replaces the base. For example, server 417 and id
        // k3ab09zq give <base>/echo/417/k3ab09zq/websocket.
        val wssPath = "${System.getProperty("investing.url", "wss://streaming.forexpros.com")}/echo/$randomServer/$randomSessionId/websocket"
        val uri = URI(wssPath)

        // Takes the ids from every ShareInvestingSource of every share; duplicates are kept and
        // all are sent in one subscribe event.
        val pids = shareHandler.shares
            .flatMap { share -> share.sources }
            .filterIsInstance<ShareInvestingSource>()
            .map { it.investingId }

        val client = object: WebSocketClient(uri) {
            override fun onOpen(response: ServerHandshake) {
                startMessaging(pids)
            }

            override fun onMessage(message: String) {
                // Data frames start with 'a' followed by a JSON array
                if (message.length < 3 || message.first() != 'a') return

                val messageWithoutA = message.substring(1)
                // Only the first array element is read. It is a JSON string, so its toString is
                // quoted and escaped, and asUnescaped turns it back into object text. A frame
                // without a message key is dropped.
                val json = toJsonObject(toJsonArray(messageWithoutA)
                    .first()
                    .toString()
                    .asUnescaped()
                )["message"] ?: return
                // The message value is again a quoted string, expected as a pid followed by "::"
                // and a JSON payload.
                val messageInfo = json
                    .toString()
                    .asUnescaped()
                    .split("::")

                val pid = messageInfo.first()

                try {
                    // Joining the rest again with "::" keeps any "::" inside the payload intact.
                    // If toData returns null, the frame is ignored without a log line.
                    toData(messageInfo.drop(1).joinToString("::"))?.let { shareData ->
                        val share = firstPidOrNull(shareHandler.shares, pid)
                        if (share != null) {
                            // The listener is notified only when updateData returns true.
                            if (shareHandler.updateData(
                                share,
                                shareData,
                                ShareSourceType.INVESTING)
                            ) updateListener()
                        } else {
                            println("Could not find \"$pid\"")
                        }
                    }
                } catch (e: Exception) {
                    println(e.message)
                    println(message)
                }
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
                println("Connection closed: $code \"$reason\" $remote")
                status = STATUS_ERROR
                // Clearing the investing data on close means the last prices are not shown once
                // the stream is gone.
                shareHandler.removeAllDataFrom(ShareSourceType.INVESTING)
                updateListener()
            }

            override fun onError(exception: Exception) {
                println("Error")
                println(exception)
                status = STATUS_ERROR
                shareHandler.removeAllDataFrom(ShareSourceType.INVESTING)
                updateListener()
            }
        }
        // In this library the value is in seconds.
        client.connectionLostTimeout = 30
        client.connect()
    }

    fun WebSocketClient.startMessaging(pids: List<Int>) {
        val heartbeat = HeartbeatEvent().build()
        val subscribe = SubscribeEvent(pids).build()
        // The extension receiver makes send and close act on the client. The subscribe event goes
        // out once before the heartbeat loop starts. Any exception, such as sending on a closed
        // socket or being interrupted, ends the loop and closes the client.
        Thread {
            send(subscribe)
            try {
                while (true) {
                    send(heartbeat)
                    Thread.sleep(HEARTBEAT_DELAY)
                }
            } catch (e: Exception) {
                close()
            }
        }.start()
    }

    /**
     * A message pid matches an investing id in the form "pid-<id>", so id 6408 matches "pid-6408".
     * If several shares carry that id, the first one in the list wins.
     */
    private fun firstPidOrNull(shares: List<Share>, messagePid: String) =
        shares.firstOrNull { share ->
            share.sources
                .filterIsInstance<ShareInvestingSource>()
                .any { "pid-${it.investingId}" == messagePid }
        }

    /**
     * Escaped quotes are replaced before escaped backslashes, and then one pair of surrounding
     * quotes is stripped, so "{\"a\":1}" becomes {"a":1}.
     */
    private fun String.asUnescaped() = this
        .replace("\\\"", "\"")
        .replace("\\\\", "\\")
        .removeSurrounding("\"")

    private fun toJsonObject(string: String) =
        JSON.parseToJsonElement(string).jsonObject

    private fun toJsonArray(string: String) =
        JSON.parseToJsonElement(string).jsonArray

    private fun toData(string: String): ShareData? {
        return try {
            val json = JSON.parseToJsonElement(string).jsonObject
            // last_numeric is required and is read as a float before becoming a BigDecimal, so its
            // precision is limited to float.
            val current = json.getValue("last_numeric")
                .jsonPrimitive.float.toString()
                .let { BigDecimal(it) }
            // last_close is optional and may contain thousands separators, so "1,234.5" becomes
            // 1234.5. Any parse failure makes the whole result null.
            val previous = json["last_close"]?.jsonPrimitive?.content?.replace(",", "")
                ?.let { BigDecimal(it) }
            ShareData(current, previous)
        } catch (e: Exception) {
            null
        }
    }
}
