package org.elvilio

import java.math.BigDecimal
import org.elvilio.model.Share
import org.elvilio.model.ShareData
import org.elvilio.model.ShareSourceType
import org.elvilio.model.ShowingField
import org.elvilio.portfolio.PortfolioCalculator
import org.elvilio.utils.Constants.COLOR_GREEN
import org.elvilio.utils.Constants.COLOR_GREY
import org.elvilio.utils.Constants.COLOR_RED
import org.elvilio.utils.Constants.COLOR_YELLOW
import org.elvilio.utils.StringFormat.Companion.formatString

/**
 * Manages the storage and the processing of data provided by every data source
 */
class ShareHandler(val shares: List<Share>) {

    /**
     * Returns the content for the status bar
     */
    fun buildOutput(): String {
        val startPiece = formatString("[") { color(COLOR_GREY) }
        val endPiece = formatString("]") { color(COLOR_GREY) }

        val gains = PortfolioCalculator.calculateGains(this).mapValues { (key, value) ->
            val gross = value.first
            val net = value.second

            // Only the TOTAL entry shows net in parentheses, and only when it differs from gross.
            if (net != gross && key == "TOTAL")
                "${formatString(gross) {
                    decimals(2, 2)
                    numberSymbol()
                    color(findColor(gross))
                    suffix("€")
                }} (${formatString(net) {
                    decimals(2, 2)
                    numberSymbol()
                    color(findColor(net))
                    suffix("€")
                }})"
            else
                formatString(value.first) {
                    decimals(2,2)
                    numberSymbol()
                    color(findColor(value.first))
                    suffix("€")
                }
        }

        // With two entries or fewer, per-share gains are skipped and only TOTAL is appended after
        // a space.
        val hasMultipleGainValue = gains.size > 2
        return buildString {
            shares.associateWith { buildOutput(it) }
                .forEach { (share, result) ->
                    append(startPiece, result, endPiece)
                    if (hasMultipleGainValue) {
                        gains[share.name]?.also {
                            append(" ", it, " ")
                        }
                    }
                }
            gains["TOTAL"]?.also {
                when {
                    // The grey separator divides the per-share gains from the total.
                    hasMultipleGainValue -> append("%{F$COLOR_GREY}|%{F-} ", it)
                    else -> append(" ", it)
                }
            }
        }
    }

    /**
     * Updates the current data for a specific share. This method also automatically disables
     * the alive probe for other shares sources, if updating the current source implies that
     * another source can be disabled
     * @return Whether the data was updated: it is updated only if, compared to the last one, the current value
     * or the last close value has changed
     */
    fun updateData(share: Share, shareData: ShareData, shareSourceType: ShareSourceType): Boolean {
        // disable every other alive source that has the auto-disable field set as true
        with (share) {
            // This happens on every call, even when the data turns out unchanged.
            sources
                .filter { it.type != shareSourceType && it.autoDisable && it.alive }
                .forEach {
                    it.alive = false
                }
        }

        // only update the data if it has changed
        return share.data[shareSourceType].let {
            if (shareData != it) {
                // A missing lastClose is taken from another source, else set to the current value.
                // With value 10 and no lastClose anywhere, lastClose becomes 10 and the diffs show
                // zero.
                val newData = shareData.copy(
                    value = shareData.value,
                    lastClose = shareData.lastClose ?:
                        // try to find another lastClose value that might be available from another source
                        // otherwise just bypass the lastClose and use the current value as that
                        share.data
                            .filterKeys { it != shareSourceType }
                            .values
                            .firstNotNullOfOrNull { it.lastClose } ?: shareData.value
                )
                share.data[shareSourceType] = newData
                true
            }
            else false
        }
    }

    fun removeAllDataFrom(shareSourceType: ShareSourceType) {
        // This runs for every share, and every probe except the removed source's is set alive
        // again.
        shares.forEach {
            it.data.remove(shareSourceType)
            // re-enable the probes of the other sources
            it.sources.filter { it.type != shareSourceType }.forEach {
                it.alive = true
            }
        }
    }

    /**
     * Returns a formatted [String] for the given [Share],
     * according to its [ShareSource]s and their [ShareSourceType].
     */
    private fun buildOutput(share: Share): String {
        if (share.data.isEmpty())
            // The share still gets its brackets, with nothing between them.
            return ""

        // The display order is fixed here, whatever order share.sources has.
        val sourceOrder = listOf(ShareSourceType.YAHOO, ShareSourceType.INVESTING, ShareSourceType.BNP)
        val yahooData = share.data[ShareSourceType.YAHOO]

        return buildString {
            append(" ${share.name} ")
            for (source in sourceOrder) {
                val sourceInfo = share.sources.find { it.type == source }
                    ?: continue
                // Unconfigured sources are skipped. A configured source without its own data shows
                // Yahoo's data instead.
                val shareData = share.data[source] ?: yahooData
                    ?: continue

                if (sourceInfo.show(ShowingField.CURRENT_VALUE)) {
                    // The factor scales only what is displayed. For example, 2.50 with factor 100
                    // shows 250.
                    val shareValue = shareData.value * share.factor
                    append(
                        formatString(shareValue) {
                            decimals(share.decimals, share.decimals)
                            suffix("${share.currency} ")
                        }
                    )
                }

                if (sourceInfo.show(ShowingField.DIFF_PERCENT)) {
                    // The !! relies on stored data having a lastClose, which updateData sets on
                    // every entry it stores. A negative lastClose counts as missing and Yahoo's is
                    // used.
                    val last = shareData.lastClose!!.let {
                        if (it < BigDecimal.ZERO) null else it
                    } ?: yahooData?.lastClose

                    // Without any usable lastClose the percentage is left out.
                    if (last != null) {
                        val shareDiffPercent = shareData.percent(last)

                        append(
                            formatString(shareDiffPercent) {
                                decimals(2, 2)
                                numberSymbol()
                                color(findColor(shareDiffPercent))
                                suffix("% ")
                            }
                        )
                    }
                }

                if (sourceInfo.show(ShowingField.DIFF_VALUE)) {
                    val last = shareData.lastClose!!.let {
                        if (it < BigDecimal.ZERO) null else it
                    } ?: yahooData?.lastClose
                    ?: continue

                    val shareDiff = shareData.diff(last)
                    val shareDiffValue = shareDiff * share.factor

                    append(
                        formatString(shareDiffValue) {
                            decimals(share.decimals, share.decimals)
                            numberSymbol()
                            // The colour comes from the unscaled difference.
                            color(findColor(shareDiff))
                            suffix("${share.currency} ")
                        }
                    )
                }
            }
        }
    }

    /**
     * Finds the color based on the `reference` value:
     * * negative value = red
     * * positive value = green
     * * 0 = orange
     */
    private fun findColor(reference: BigDecimal): String {
        return when {
            reference < BigDecimal.ZERO -> COLOR_RED
            reference > BigDecimal.ZERO -> COLOR_GREEN
            else -> COLOR_YELLOW
        }
    }
}
