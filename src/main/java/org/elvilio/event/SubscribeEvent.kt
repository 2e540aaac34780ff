/*
 * Builds the bulk-subscribe JSON message: each pid becomes "pid-<id>:", joined with "%%", so [1,
 * 2] gives "pid-1:%%pid-2:".
 */
package org.elvilio.event

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class SubscribeEvent(val pids: List<Int>) : Event("bulk-subscribe") {
	override fun build() = buildJsonObject {
		put("_event", JsonPrimitive(event))
		put("tzID", JsonPrimitive(8))
		put("message", JsonPrimitive(pids.joinToString("%%") { "pid-${it}:" }))
	}.toString()
}
