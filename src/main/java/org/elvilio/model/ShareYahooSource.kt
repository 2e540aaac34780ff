/*
 * Share source identified by yahooId and serialized under the name YAHOO; by default it shows
 * every ShowingField with autoDisable off.
 */
package org.elvilio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("YAHOO")
data class ShareYahooSource(
	val yahooId: String,
	override val autoDisable: Boolean = false,
	override val showingFields: List<ShowingField> = ShowingField.entries,
) : ShareSource() {
	/**
	 * Fixed for this subclass.
	 */
	override val type: ShareSourceType = ShareSourceType.YAHOO
}
