/*
 * Base for outgoing event messages: each one carries an event name and turns itself into a string
 * through build.
 */
package org.elvilio.event

abstract class Event(val event: String) {
	abstract fun build(): String
}
