/*
 * Builds a ShareHandler over shares decoded from inline JSON and loads taxes and portfolio from
 * temporary data files. It then feeds quotes per source and compares the whole line from
 * buildOutput, color tags included.
 */
package org.elvilio

import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.ListSerializer
import org.elvilio.model.Share
import org.elvilio.model.ShareData
import org.elvilio.model.ShareSourceType.BNP
import org.elvilio.model.ShareSourceType.INVESTING
import org.elvilio.model.ShareSourceType.YAHOO
import org.elvilio.portfolio.PortfolioCalculator
import org.elvilio.taxes.Taxes
import org.elvilio.utils.Constants

class StatusLineTest {

    /**
     * A has factor 10 and 3 decimals, with BNP listed before a Yahoo source showing no fields; B
     * keeps the defaults, with Investing and an auto-disabled Yahoo source.
     */
    private val stock = """[
        {"name": "A", "factor": 10, "decimals": 3, "currency": "$", "sources": [
            {"type": "BNP", "bnpId": "b1", "showingFields": ["CURRENT_VALUE", "DIFF_PERCENT"]},
            {"type": "YAHOO", "yahooId": "A", "showingFields": []}]},
        {"name": "B", "sources": [
            {"type": "INVESTING", "investingId": 1},
            {"type": "YAHOO", "yahooId": "B", "autoDisable": true}]}
    ]"""
    /**
     * A fee of 2 on buy and sell, and 20% of the gain: 29.50 in total less 5.90 gives 23.60.
     */
    private val taxes = """[
        {"name": "fee", "mode": "BOTH", "calculation": {"formula": "2"}},
        {"name": "profit", "mode": "GAIN", "calculation": {"formula": "${'$'}v * 0.2"}}
    ]"""
    /**
     * Gains use the quote before the factor: A gets 100·(1.20−1.00) − 1.50 − 2 = 16.50, and B gets
     * 10·(21.5−20) − 2 − 2 = 11.00.
     */
    private val portfolio = """[
        {"name": "A", "shares": 100, "value": 1.00, "taxes": 1.50},
        {"name": "B", "shares": 10, "value": 20}
    ]"""

    private fun data(value: String, lastClose: String) = ShareData(BigDecimal(value), BigDecimal(lastClose))

    // The handler of the shares, with the gains of the portfolio above under the tax rules above
    private fun handlerOf(shares: List<Share>) = ShareHandler(shares).also {
        withDataFiles("taxes.json" to taxes, "portfolio.json" to portfolio) {
            Taxes.loadData()
            PortfolioCalculator.loadData(it)
        }
    }

    @Test
    fun `each share's values and changes, then the gains per share and in total after taxes`() {
        val shares = Constants.JSON.decodeFromString(ListSerializer(Share.serializer()), stock)
        val (a, b) = shares
        val handler = handlerOf(shares)
        handler.updateData(a, data("1.10", "1.00"), YAHOO)
        // BNP's last close is -1, and A's change is taken against Yahoo's 1.00: (1.20−1.00)/1.00 =
        // +20.00%.
        handler.updateData(a, data("1.20", "-1"), BNP)
        // The first Investing quote returns true and its identical repeat returns false; after it,
        // B's auto-disabled Yahoo source is no longer alive.
        assertTrue(handler.updateData(b, data("21.5", "20"), INVESTING))
        assertFalse(handler.updateData(b, data("21.5", "20"), INVESTING))
        assertFalse(b.sources.first { it.type == YAHOO }.alive)

        // A: BNP value x10 with 3 decimals, its change against Yahoo's last close; B: Investing's three fields
        assertEquals("%{F#777}[%{F-} A 12.000$ %{F#9acd32}+20.00% %{F-}%{F#777}]%{F-} %{F#9acd32}+16.50€%{F-} " +
            "%{F#777}[%{F-} B 21.50 %{F#9acd32}+7.50% %{F-}%{F#9acd32}+1.50 %{F-}%{F#777}]%{F-} %{F#9acd32}+11.00€%{F-} " +
            "%{F#777}|%{F-} %{F#9acd32}+29.50€%{F-} (%{F#9acd32}+23.60€%{F-})", handler.buildOutput())

        // BNP dropped: A falls back on Yahoo's data and the probes come back on; B unchanged is orange, its loss red
        handler.removeAllDataFrom(BNP)
        assertTrue(b.sources.first { it.type == YAHOO }.alive)
        handler.updateData(b, data("20", "20"), INVESTING)
        assertEquals("%{F#777}[%{F-} A 11.000$ %{F#9acd32}+10.00% %{F-}%{F#777}]%{F-} %{F#9acd32}+6.50€%{F-} " +
            "%{F#777}[%{F-} B 20.00 %{F#ffcb30}+0.00% %{F-}%{F#ffcb30}+0.00 %{F-}%{F#777}]%{F-} %{F#ff4500}-4.00€%{F-} " +
            "%{F#777}|%{F-} %{F#9acd32}+4.50€%{F-} (%{F#9acd32}+3.60€%{F-})", handler.buildOutput())
    }

    @Test
    fun `a single position shows its gains only once, a change that divides unevenly is rounded`() {
        // drop(1) keeps only B, so the line ends at its own gains, with no separator or total.
        val shares = Constants.JSON.decodeFromString(ListSerializer(Share.serializer()), stock).drop(1)
        val handler = handlerOf(shares)
        // (18−21)·100/21 = −14.2857… shows as −14.29%, and 10·(18−20) − 4 in fees = −24.00€.
        handler.updateData(shares[0], data("18", "21"), INVESTING)
        assertEquals("%{F#777}[%{F-} B 18.00 %{F#ff4500}-14.29% %{F-}%{F#ff4500}-3.00 %{F-}%{F#777}]%{F-} " +
            "%{F#ff4500}-24.00€%{F-}", handler.buildOutput())
    }
}
