/*
 * Provides two-decimal BigDecimal constants, sign tests and a summing helper.
 */
package org.elvilio.utils

import java.math.BigDecimal

object BigDecimalUtils
{
	val ZERO_SCALED = BigDecimal("0.00")
	val ONE = BigDecimal("1.00")

	// compareTo ignores scale, so 0.00 counts as zero here, where equals would not.
	fun BigDecimal.isZero() = this.compareTo(BigDecimal.ZERO) == 0
	fun BigDecimal.isPositive() = this.compareTo(BigDecimal.ZERO) > 0

	fun sum(values: List<BigDecimal>): BigDecimal
	{
		return values.fold(BigDecimal.ZERO)
		{ acc, it -> acc.add(it) }
	}
}
