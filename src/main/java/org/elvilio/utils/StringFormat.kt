/*
 * Formats a value's toString by registering steps that run in fixed priority order: decimals,
 * sign, suffix, then color. Steps are keyed by priority in a TreeMap, so the order of calls does
 * not matter and repeating a call replaces its step.
 */
package org.elvilio.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.TreeMap

class StringFormat(value: Any)
{
	private val base = value.toString()
	private val steps = TreeMap<Int, (String) -> String>()

	fun decimals(min: Int? = null, max: Int? = null)
	{
		if (min == null && max == null) return
		// Rounds first, so padding works on the already-shortened digits.
		steps[PRIO_DECIMALS] = { limitMinimumDecimals(limitMaximumDecimals(it, max), min) } //max then min
	}

	fun numberSymbol() { steps[PRIO_SYMBOL] = { if (!it.startsWith("-")) "+$it" else it } }
	fun color(color: String) { steps[PRIO_COLOR] = { "%{F$color}$it%{F-}" } }
	fun suffix(suffix: String) { steps[PRIO_SUFFIX] = { "$it$suffix" } }

	private fun limitMaximumDecimals(str: String, decimals: Int?): String
	{
		return if (decimals != null)
		{
			val bd = str.toBigDecimal()
			if (bd.scale() > decimals)
				// Half-even rounding: 2.125 to two places gives 2.12.
				bd.setScale(decimals, RoundingMode.HALF_EVEN).toPlainString()
			else str
		}
		else str
	}

	private fun limitMinimumDecimals(str: String, decimals: Int?): String
	{
		if (decimals == null) return str
		val num = if (str.contains(".")) str else "$str."
		val dot = num.indexOf(".")

		return StringBuilder(num)
			.apply {
				// Pads up to the minimum. For "1.5" with 3, the count is 1-3+3+1=2, giving
				// "1.500"; a negative count adds nothing.
				repeat(dot - num.length + decimals + 1)
				{ this.append("0") }
			}
			.toString()
	}

	fun format(): String { return steps.values.fold(base) { acc, step -> step(acc) } }

	companion object
	{
		private const val PRIO_DECIMALS = 1
		private const val PRIO_SYMBOL = 2
		private const val PRIO_SUFFIX = 3
		private const val PRIO_COLOR = 4

		fun formatString(value: Any, configure: StringFormat.() -> Unit): String
		{
			return StringFormat(value).also(configure).format()
		}
	}
}
