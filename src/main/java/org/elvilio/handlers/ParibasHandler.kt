/*
 * Streams quotes over a websocket for the shares that have a ShareParibasSource and stores them in
 * ShareHandler under ShareSourceType.BNP. run opens the connection. Once the server acknowledges
 * it, startMessaging creates a session and subscribes each share's bnpId, using the share's list
 * index as the subscription id. processMessage maps each update line back to that index and a
 * price, and the result is stored before the listener is called. On close or error, the status
 * becomes the error text and all BNP data is removed.
 */
package org.elvilio.handlers

import java.math.BigDecimal
import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.json.Json
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.protocols.IProtocol
import org.elvilio.ShareHandler
import org.elvilio.model.ShareData
import org.elvilio.model.ShareParibasSource
import org.elvilio.model.ShareSourceType
import org.elvilio.utils.Constants.COLOR_RED
import org.elvilio.utils.StringFormat

class ParibasHandler : Handler() {

	private var errorCount = 0
	private var isRed = false

	override var status: String? = null

	companion object {
		private val JSON = Json {
			ignoreUnknownKeys = true
		}
		/**
		 * Status text set on close or error, colored with COLOR_RED.
		 */
		private val STATUS_ERROR = StringFormat.formatString("\udb81\uddaaB ") {
			color(COLOR_RED)
		}
	}

	@Throws(URISyntaxException::class)
	override fun run(shareHandler: ShareHandler) {
		// The "bnp.url" system property overrides the default endpoint.
		val serverUri = URI(System.getProperty("bnp.url", "wss://push.bnpparibas.com/lightstreamer"))

		val draft = Draft_6455(
			listOf(PerMessageDeflateExtension()),
			listOf(
				object : IProtocol {
					// Accepts any protocol and always offers one fixed subprotocol.
					override fun acceptProvidedProtocol(inputProtocol: String): Boolean {
						return true
					}

					override fun getProvidedProtocol(): String {
						return "TLCP-2.5.0.lightstreamer.com"
					}

					override fun copyInstance(): IProtocol {
						return this
					}
				}
			)
		)

		val bnpShares = shareHandler.shares
			.filter { share -> share.sources.any { source -> source is ShareParibasSource } }
		// Takes only the first Paribas source per share, so bnpIds stays index-aligned with
		// bnpShares. That alignment is what lets a subscription id index bnpShares.
		val bnpSources = bnpShares.map { share -> share.sources.first { it is ShareParibasSource } as ShareParibasSource }
		val bnpIds = bnpSources.map { it.bnpId }

		val client = object : WebSocketClient(serverUri, draft) {
			override fun onOpen(response: ServerHandshake) {
				this.send("wsok")
			}

			override fun onMessage(message: String) {
				// The session and subscriptions are sent only after the server answers the initial
				// "wsok".
				if(message == "WSOK\r\n") {
					startMessaging(bnpIds)
				}
				if(message.startsWith("U")) {
					val messages = message
						.split("\r\n")
						.filter { line -> line.isNotBlank() }
					// associate keeps the last value for a repeated share index. The second
					// ShareData argument is always -1 here.
					messages
						.associate { processMessage(it) }
						.mapValues { ShareData(it.value, BigDecimal.valueOf(-1)) }
						.forEach { (shareId, data) ->
							shareHandler.updateData(bnpShares[shareId], data, ShareSourceType.BNP)
						}
					// The listener fires only when at least one non-blank update line arrived.
					if(messages.isNotEmpty()) {
						updateListener.invoke()
					}
				}
			}

			override fun onClose(code: Int, reason: String, remote: Boolean) {
				println("Connection closed: $code \"$reason\" $remote")
				status = STATUS_ERROR
				shareHandler.removeAllDataFrom(ShareSourceType.BNP)
				updateListener.invoke()
			}

			override fun onError(ex: Exception) {
				println("Error")
				println(ex)
				status = STATUS_ERROR
				shareHandler.removeAllDataFrom(ShareSourceType.BNP)
				updateListener.invoke()
			}
		}

		// connect returns at once; all further work happens in the callbacks above.
		client.connect()
	}

	// Returns the share index and the last positive value of the update line
	private fun processMessage(message: String): Pair<Int, BigDecimal> {
		// For example, "U,2,1|4.1|4.3|5.0" filters to "U,2,1", "4.1", "4.3" after dropping the
		// last field. That yields index 2 and value 4.3, the last positive one. If no value is
		// positive, the result is zero.
		val values = message
			.split("|")
			.filter { it.isNotBlank() && it != "#" }
			.dropLast(1)
		val meta = values.first()
		val data = values.drop(1)
		return Pair(
			meta.split(",")[1].toInt(),
			data.reversed().map { BigDecimal(it) }.firstOrNull { it > BigDecimal.ZERO } ?: BigDecimal.ZERO
		)
	}

	/**
	 * The session request goes first, then one control request with a line per id, where reqId and
	 * subId both equal the id's position.
	 */
	private fun WebSocketClient.startMessaging(pids: List<String>) {
		val createSessionMessage = listOf(
			"LS_adapter_set=SmarthouseFeed",
			"LS_user=",
			"LS_cid=pcYgxn8m8%20feOojyA1V661f3g2.pz482h95IL5h",
			"LS_send_sync=false",
			"LS_cause=api",
			"LS_password="
		).joinToString("&")
		send("create_session\r\n$createSessionMessage")

		val mess = pids.mapIndexed { pos, it ->
			listOf(
				"LS_reqId=$pos",
				"LS_op=add",
				"LS_subId=$pos",
				"LS_mode=MERGE",
				"LS_group=$it",
				"LS_schema=symbol%20bid%20bidsize%20ask%20asksize%20reference%20last%20quotetime%20vega%20theta%20currentleverage",
				"LS_data_adapter=MDS5",
				"LS_snapshot=false",
				"LS_ack=false"
			).joinToString("&")
		}.joinToString("\r\n")
		send("control\r\n$mess")
	}
}
