/*
 * Polls a Yahoo Finance chart endpoint for every Yahoo-backed share and feeds the parsed prices
 * into the ShareHandler. run gathers the sources and fetches each one once. It then loops forever
 * on a background thread, giving each source an equal time slot. toData pulls the current price
 * and previous close from each response, and firstShare maps the Yahoo id back to its share before
 * updateData is called. The fields errorCount, isRed and status hold shared state that produces a
 * colored status string, which is published through updateListener.
 */
package org.elvilio.handlers

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.elvilio.ShareHandler
import org.elvilio.model.Share
import org.elvilio.model.ShareData
import org.elvilio.model.ShareSourceType
import org.elvilio.model.ShareYahooSource
import org.elvilio.utils.Constants
import org.elvilio.utils.StringFormat

class YahooHandler : Handler() {

    /**
     * Counts failed fetches, parses and exceptions for the thread's whole lifetime. It is never
     * reset, so the status shows a running total.
     */
    private var errorCount = 0
    /**
     * Records that the last status was red. The next success can then repaint it yellow even when
     * updateData reports no change.
     */
    private var isRed = false

    override var status: String? = null

    override fun run(shareHandler: ShareHandler) {
        val sources = shareHandler.shares
            .flatMap { share -> share.sources }
            .filterIsInstance<ShareYahooSource>()

        // Returning here also keeps the step calculation below from dividing by zero.
        if (sources.isEmpty()) return

        // The first pass fetches every source back to back with a fixed 5000 ms timeout, including
        // sources that are not alive. Shares therefore get data before the paced loop starts.
        Thread {
            for (source: ShareYahooSource in sources) {
                val yId = source.yahooId

                val s = fetchDataFromYahooFinance(yId, 5000)
                val data = if (s != null) toData(s) else null

                if (data != null) {
                    val share = firstShare(shareHandler.shares, yId)

                    shareHandler.updateData(share, data, ShareSourceType.YAHOO)
                    updateListener()
                }
            }

            // One polling round takes 30 seconds, spread evenly over all sources
            val step = Constants.POLLING_DELAY / sources.size

            Thread.sleep(step)

            while (true) {
                for (source: ShareYahooSource in sources) {
                    try {
                        if (!source.alive) {
                            // A source that is not alive still uses up its slot, so the period for
                            // each source stays constant.
                            Thread.sleep(step)
                            continue
                        }

                        val yId = source.yahooId

                        val startTime = System.currentTimeMillis()

                        // The timeout leaves one second of the slot free for parsing and updating.
                        // For example, a step of 10000 ms gives connect and read timeouts of 9000
                        // ms each.
                        val s = fetchDataFromYahooFinance(yId, (step - 1000).toInt())
                        val data = if (s != null) toData(s) else null

                        if (data != null) {
                            val share = firstShare(shareHandler.shares, yId)

                            val needUpdate = shareHandler.updateData(share, data, ShareSourceType.YAHOO)

                            if (isRed) {
                                status =
                                    StringFormat.formatString(errorCount.toString()) { color(Constants.COLOR_YELLOW) }
                                isRed = false
                                updateListener()
                            } else if (needUpdate) {
                                updateListener()
                            }
                        } else {
                            ++errorCount
                            status = StringFormat.formatString("$errorCount!") { color(Constants.COLOR_RED) }
                            isRed = true
                            updateListener()
                        }

                        // Sleeps only for what is left of the slot. A request that took 2500 ms of
                        // a 10000 ms step leads to a 7500 ms sleep, and an overrun is clamped to
                        // 0.
                        Thread.sleep((step - System.currentTimeMillis() + startTime).coerceAtLeast(0))
                    } catch (e: Exception) {
                        // The sleep is skipped after an exception, so the next source is polled
                        // right away.
                        e.printStackTrace()

                        ++errorCount
                        status = StringFormat.formatString("$errorCount!") { color(Constants.COLOR_RED) }
                        isRed = true
                        updateListener()
                    }
                }
            }
        }.start()
    }

    private fun fetchDataFromYahooFinance(yId: String, timeout: Int): String? {
        val encodedYahooId = URLEncoder.encode(
            yId,
            StandardCharsets.UTF_8.toString()
        )
        // The id is URL-encoded so that characters such as ^ or = become percent escapes. The base
        // URL can be overridden with the yahoo.url system property.
        val url = URI(URL + encodedYahooId + "?" + PARAMS)

        val connection: HttpURLConnection = url.toURL().openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = timeout
                readTimeout = timeout
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.0.3705;)"
                )
                setRequestProperty("Accept", "application/json")
            }

            // Any response other than 200, and any exception, gives null, which the loop counts as
            // an error.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                return connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                println("Error code with \"$yId\": ${connection.responseCode}")
            }
        } catch (e: Exception) {
            println("Exception code with \"$yId\": ${e.message}")
        } finally {
            // Runs after a successful read as well, because finally executes after the return
            // value has been computed.
            connection.disconnect()
        }
        return null
    }

    private fun toData(s: String): ShareData? {
        return try {
            // Walks chart.result[0].meta. A missing key, an empty array or a missing price throws,
            // and the catch turns that into null.
            val dataJson = Constants.JSON
                .parseToJsonElement(s)
                .get("chart")
                .get("result")
                .get(0)
                .get("meta")
                .jsonObject

            // Each price is read as a float and passed to BigDecimal through its string form.
            ShareData(
                value = BigDecimal(dataJson["regularMarketPrice"]!!.jsonPrimitive.float.toString()),
                lastClose = BigDecimal(dataJson["previousClose"]!!.jsonPrimitive.float.toString())
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * first throws NoSuchElementException when no share has a Yahoo source with this id. Inside
     * the loop, that exception is caught and counted as an error.
     */
    private fun firstShare(shares: List<Share>, yId: String): Share =
        shares.first { share ->
            share.sources
                .filterIsInstance<ShareYahooSource>()
                .any { source -> source.yahooId == yId }
        }

    /**
     * The !! turns a missing key into a NullPointerException, which toData's catch absorbs.
     */
    private fun JsonElement.get(key: String) = jsonObject[key]!!

    private fun JsonElement.get(index: Int) = jsonArray[index]

    companion object {
        private val URL = System.getProperty("yahoo.url", "https://query1.finance.yahoo.com/v8/finance/chart/")
        /**
         * Requests one-minute bars over a one-minute range, but toData reads only the meta block.
         */
        private const val PARAMS = "interval=1m&range=1m"
    }
}
