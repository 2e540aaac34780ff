/*
 * Shared settings: a JSON codec that encodes BigDecimal through a contextual serializer, two
 * polling delays, scrolling-output options and hex color codes.
 */
package org.elvilio.utils

import java.math.BigDecimal

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

object Constants
{
	val JSON = Json {
		// Unknown keys are skipped instead of failing the decode.
		ignoreUnknownKeys = true
		serializersModule = SerializersModule {
			contextual(BigDecimal::class, BigDecimalSerializer)
		}
	}

	const val HEARTBEAT_DELAY = 5_000L
	const val POLLING_DELAY = 30_000L

	const val MAX_OUTPUT_CHARACTERS = 0 // 0: display all text
	// Passed to Thread.sleep, so this is the scroll step in milliseconds.
	const val OUTPUT_SPEED = 250L

	const val ENABLE_COLOR = true
	const val COLOR_GREY = "#777"
	const val COLOR_RED = "#ff4500"
	const val COLOR_GREEN = "#9acd32"
	const val COLOR_YELLOW = "#ffcb30"
}
