/*
 * Base for data-source handlers: run starts the source, status holds display text, and onUpdate
 * stores one callback for subclasses to invoke; a later call replaces it.
 */
package org.elvilio.handlers

import java.net.URISyntaxException
import org.elvilio.ShareHandler

abstract class Handler {

	@Throws(URISyntaxException::class)
	abstract fun run(shareHandler: ShareHandler)

	abstract var status: String?
	protected var updateListener: () -> Unit = {}
	fun onUpdate(listener: () -> Unit) {
		updateListener = listener
	}
}
