/*
 * Builds the heartbeat message as a JSON string, with the event name under "_event" and a fixed
 * "data" value.
 */
package org.elvilio.event

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class HeartbeatEvent : Event("heartbeat") {
	override fun build() = buildJsonObject {
		put("_event", JsonPrimitive(event))
		put("data", JsonPrimitive("h"))
	}.toString()
}
