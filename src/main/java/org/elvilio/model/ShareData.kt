package org.elvilio.model

import java.math.BigDecimal
import java.math.MathContext

/**
 * A quote of one source: the current value and the last close.
 */
data class ShareData(
    val value: BigDecimal,
    val lastClose: BigDecimal? = null,
) {
    fun diff(last: BigDecimal): BigDecimal = value - last

    fun percent(last: BigDecimal): BigDecimal = diff(last).multiply(BigDecimal(100)).divide(last, MathContext.DECIMAL64)
}
