/*
 * Loads positions from a portfolio JSON file and compares their cost with what selling them at
 * current prices would return. loadData must run first: it fills the shared portfolio and
 * initialCost maps, keyed by share name plus an aggregate TOTAL entry. calculateGains reads both
 * maps and returns an empty map until data is loaded.
 */
package org.elvilio.portfolio

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import java.math.RoundingMode.HALF_EVEN
import java.net.URISyntaxException
import org.elvilio.ShareHandler
import org.elvilio.model.ShareSourceType
import org.elvilio.portfolio.model.Portfolio
import org.elvilio.taxes.Taxes
import org.elvilio.utils.BigDecimalUtils
import org.elvilio.utils.BigDecimalUtils.isPositive
import org.elvilio.utils.Constants
import org.elvilio.utils.Utils

object PortfolioCalculator {
    private var portfolio = emptyMap<String, List<Portfolio>>()
    private var initialCost = emptyMap<String, BigDecimal>()

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class, URISyntaxException::class)
    fun loadData(shareHandler: ShareHandler) {
        val filename = "portfolio.json"
        var file = File(Utils.directory, filename)
        // Falls back to the working directory when Utils.directory lacks the file.
        if (!file.exists()) file = File(filename)

        val p = if (file.exists()) {
            val jsonAsString = file.readText()
            Constants.JSON.decodeFromString<List<Portfolio>>(jsonAsString)
        } else {
            println("Could not find \"$filename\"")
            // Returning here keeps any previously loaded data.
            return
        }

        // Drops zero-share positions and names unknown to the handler, so later name lookups find
        // a share.
        portfolio = p.filter { it.shares != 0 }
            .filter { shareHandler.shares.any { share -> share.name == it.name } }
            .groupBy { it.name }

        if (portfolio.isEmpty()) return

        // Aggregate entry covering every position
        portfolio = portfolio.plus("TOTAL" to portfolio.values.flatten())

        // Each position adds price times shares plus its recorded taxes, or buyTaxes when none is
        // recorded, rounded to two decimals; e.g. 10.00 × 3 with taxes 1.50 adds 31.50.
        initialCost = portfolio.mapValues {
            it.value
                .fold(ZERO) { acc: BigDecimal, item: Portfolio ->
                    val rawValue = item.value * item.shares.toBigDecimal()
                    val t = item.taxes ?: Taxes.buyTaxes(rawValue)
                    acc + (rawValue + t).setScale(2, HALF_EVEN)
                }
        }
    }

    /**
     * The handler's shares must include every loaded name, since first throws otherwise.
     */
    fun calculateGains(shareHandler: ShareHandler): Map<String, Pair<BigDecimal, BigDecimal>> {
        if (portfolio.isEmpty()) return emptyMap()

        val sellValues: Map<String, BigDecimal> = portfolio.mapValues {
            val marketValue = BigDecimalUtils.sum(it.value.mapNotNull { p ->
                val share = shareHandler.shares.first { s -> s.name == p.name }
                // Prefer Investing, then BNP, then Yahoo as the price source
                val data = share.data[ShareSourceType.INVESTING]
                    ?: share.data[ShareSourceType.BNP]
                    ?: share.data[ShareSourceType.YAHOO]
                // Positions with no price from any source are left out of the sum rather than
                // counted as zero.
                data?.value?.times(p.shares.toBigDecimal())
            }).setScale(2, HALF_EVEN)

            (marketValue - Taxes.sellTaxes(marketValue)).setScale(2, HALF_EVEN)
        }

        // Gain is net sell proceeds minus cost.
        val gains = sellValues.mapValues { it.value - (initialCost[it.key] ?: BigDecimalUtils.ZERO_SCALED) }

        // Pair of (gross gain, gain after gain taxes); losses are not taxed
        return gains.mapValues {
            if (it.value.isPositive()) {
                val t = Taxes.gainTaxes(it.value)
                it.value to (it.value - t)
            } else it.value to it.value
        }
    }
}
