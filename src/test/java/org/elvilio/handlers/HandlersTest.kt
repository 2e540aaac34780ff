/*
 * Runs each quote handler on a ShareHandler over local quote servers that answer from a temporary
 * table file, and waits on a queue that the handler's update listener fills. Each test sets the
 * handler's URL property and checks the quote stored for its source. It then stops the servers and
 * checks the status marker and the cleared data. Servers and table are stopped and deleted after
 * every test.
 */
package org.elvilio.handlers

import java.io.File
import java.math.BigDecimal
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.elvilio.ShareHandler
import org.elvilio.model.Share
import org.elvilio.model.ShareData
import org.elvilio.model.ShareInvestingSource
import org.elvilio.model.ShareParibasSource
import org.elvilio.model.ShareSource
import org.elvilio.model.ShareSourceType
import org.elvilio.model.ShareYahooSource
import stubs.QuoteServers

/** The three handlers against the stand-in for their servers (stubs/), on free loopback ports. */
class HandlersTest {

    /**
     * 8849 and G1 serve the Investing and BNP tests; Y1 to Y29 get price n.5 and last close n,
     * while Y0 has no row, so its fetch fails.
     */
    private val table = File.createTempFile("quotes", ".json").apply {
        writeText("""{"8849": {"price": 1234.5, "lastClose": 1210.25}, "G1": {"price": 1.64, "lastClose": 1.58},
            ${(1..29).joinToString(",\n") { "\"Y$it\": {\"price\": $it.5, \"lastClose\": $it}" }}}""")
    }
    private val servers = QuoteServers(table).apply { start() }
    private val updates = LinkedBlockingQueue<Unit>()

    @AfterTest
    fun stop() {
        servers.stop()
        table.delete()
    }

    /**
     * The listener is set before run, and each update puts one token on the queue.
     */
    private fun Handler.runOn(shares: List<Share>) = ShareHandler(shares).also {
        onUpdate { updates.add(Unit) }
        run(it)
    }

    // Waits for the updates until the condition holds
    private fun awaitUpdates(condition: () -> Boolean) {
        // Each failed check consumes one token; ten seconds with none fails the test.
        while (!condition()) assertTrue(updates.poll(10, TimeUnit.SECONDS) != null, "no update")
    }

    // The handler's quote reaches the share and the listener; once the servers stop, its marker and no data
    private fun assertQuoteThenMarker(handler: Handler, source: ShareSource, expected: ShareData, marker: String) {
        val share = Share("X", listOf(source))
        handler.runOn(listOf(share))
        awaitUpdates { share.data.isNotEmpty() }
        assertEquals(expected, share.data[source.type])

        servers.stop()
        awaitUpdates { handler.status != null }
        assertTrue(handler.status!!.contains(marker))
        assertTrue(share.data.isEmpty())
    }

    @Test
    fun `Investing's frames give the price and the last close, a closed connection the I marker`() {
        System.setProperty("investing.url", servers.investingUrl)
        assertQuoteThenMarker(WebsocketHandler(), ShareInvestingSource(8849),
            ShareData(BigDecimal("1234.5"), BigDecimal("1210.25")), "I ")
    }

    @Test
    fun `BNP's update lines give the last positive value, a closed connection the B marker`() {
        System.setProperty("bnp.url", servers.bnpUrl)
        // The expected last close is -1, not the table's 1.58.
        assertQuoteThenMarker(ParibasHandler(), ShareParibasSource("G1"), ShareData(BigDecimal("1.64"), BigDecimal("-1")), "B ")
    }

    @Test
    fun `Yahoo's chart gives the price and previous close, a failed fetch the red then the yellow count`() {
        System.setProperty("yahoo.url", servers.yahooUrl)
        // 30 sources: one round of 30 s polls one a second; the first one is unknown to the servers
        val shares = (0..29).map { Share("Y$it", listOf(ShareYahooSource("Y$it"))) }
        val handler = YahooHandler()
        handler.runOn(shares)
        awaitUpdates { shares.last().data.isNotEmpty() }
        // BigDecimal equality counts the scale, so the last close must come back as 3.0, not as
        // the table's 3.
        assertEquals(ShareData(BigDecimal("3.5"), BigDecimal("3.0")), shares[3].data[ShareSourceType.YAHOO])
        assertTrue(shares[0].data.isEmpty())

        awaitUpdates { handler.status != null }
        // The count 1 is the single unknown id, Y0.
        assertEquals("%{F#ff4500}1!%{F-}", handler.status)
        awaitUpdates { handler.status == "%{F#ffcb30}1%{F-}" }
    }
}
