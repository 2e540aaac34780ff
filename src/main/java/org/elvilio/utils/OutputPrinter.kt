/*
 * Prints text either whole or as a scrolling window. Each assignment to text runs fieldUpdated.
 * When MAX_OUTPUT_CHARACTERS is 0, the text is printed at once. Otherwise a single Screen thread
 * starts, and on every tick it advances textPosition and prints a window of text with color tags
 * put back in. parseColoredString splits tagged input into plain text and ColorPosition ranges,
 * the shape that getPartialText reads from colors.
 */
package org.elvilio.utils

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

import org.elvilio.utils.Constants.MAX_OUTPUT_CHARACTERS
import org.elvilio.utils.Constants.OUTPUT_SPEED

class OutputPrinter
{
	var textSize = 0
	var text: String = ""
		set(value)
		{
			field = value
			fieldUpdated()
		}

	private var colors = emptyList<ColorPosition>()

	private var thread: Thread? = null

	private fun fieldUpdated()
	{
		if (MAX_OUTPUT_CHARACTERS == 0)
		{
			println(text)
			return
		}

		// Only the first assignment starts the thread; later texts are picked up by the running
		// Screen on its next tick.
		if (thread == null)
		{
			thread = Screen()
			thread?.start()
		}
	}

	inner class Screen : Thread()
	{
		override fun run()
		{
			while (true)
			{
				sleep(OUTPUT_SPEED)
				// Wraps over textSize plus the separator length, so textSize 20 gives positions 0
				// to 29.
				textPosition = (textPosition + 1) % (textSize + SEPARATOR_SIZE)
				println(getPartialText())
			}
		}
	}

	private var textPosition = 0

	private fun getPartialText(): String
	{
		val nextText = text.substring(textPosition, (textPosition + MAX_OUTPUT_CHARACTERS))
		val endTextPosition = textPosition + MAX_OUTPUT_CHARACTERS

		return colors
			.filter()
			{
				val (startPosition, endPosition) = it.position

				// A region is kept if either end lies in the window or if it covers the whole
				// window.
				val mustBeInRangeText = textPosition <= endPosition && endPosition <= endTextPosition
					|| textPosition <= startPosition && startPosition <= endTextPosition
				val startAndEnd = startPosition <= textPosition && endPosition >= endTextPosition
				mustBeInRangeText || startAndEnd
			}
			.fold(nextText)
			{ text, it ->
				val (startPosition, endPosition) = it.position
				// Counts the tag characters added by earlier regions.
				val offset = text.length - nextText.length
				// Makes bounds window-relative and clamps them: region 3..8 with textPosition 5
				// and window 4 gives start 0 and end 3.
				val startPos = (offset + startPosition - textPosition).coerceAtLeast(0)
				val endPos = (offset + endPosition - textPosition).coerceAtMost(text.length)
				// The end tag goes in first, so inserting the start tag cannot shift the end
				// index.
				text
					.insertAt(endPos, "%{F-}")
					.insertAt(startPos, "%{F#${it.color}}")
			}
	}

	data class ColorPosition(val color: String, val position: Pair<Int, Int>)

	fun parseColoredString(input: String): Pair<String, List<ColorPosition>>
	{
		/**
		 * Group 1 holds 3 to 6 hex digits for an opening tag and is empty for the closing tag.
		 */
		val regex = Regex("""%\{F#([0-9a-fA-F]{3,6})\}|%\{F-\}""")

		val matches = regex.findAll(input)

		val textBuilder = StringBuilder()
		val colorRegions = mutableListOf<ColorPosition>()

		var lastIndex = 0
		var currentColor: String? = null
		var colorStartPos = 0

		for (match in matches)
		{
			val start = match.range.first
			val end = match.range.last + 1

			val segment = input.substring(lastIndex, start)
			textBuilder.append(segment)

			if (match.groupValues[1].isNotEmpty())
			{
				// Found opening tag - start color region
				currentColor = match.groupValues[1]
				// Positions index the tag-free text being built.
				colorStartPos = textBuilder.length
			} else if (currentColor != null)
			{
				// Found closing tag - end color region
				colorRegions.add(ColorPosition(currentColor, colorStartPos to textBuilder.length))
				currentColor = null
			}

			lastIndex = end
		}

		/**
		 * Appends the text after the last tag; a color that is never closed yields no region.
		 */
		textBuilder.append(input.substring(lastIndex))
		return textBuilder.toString() to colorRegions
	}

	companion object
	{
		private const val SEPARATOR = "          "
		private const val SEPARATOR_SIZE = SEPARATOR.length
	}

	fun String.insertAt(index: Int, value: String): String
	{
		// An index equal to length appends to the end.
		if (index < 0 || index > this.length)
		{
			throw IndexOutOfBoundsException("Index $index out of bounds for length ${this.length}")
		}
		return this.substring(0, index) + value + this.substring(index)
	}
}
