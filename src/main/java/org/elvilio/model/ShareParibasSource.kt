/*
 * Serializable share source keyed by a string id, tagged BNP, with the same defaults as
 * ShareInvestingSource.
 */
package org.elvilio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("BNP")
data class ShareParibasSource(
    val bnpId: String,
    override val autoDisable: Boolean = false,
    override val showingFields: List<ShowingField> = ShowingField.entries
) : ShareSource() {
    /**
     * Constant for every instance and matches the BNP serial name.
     */
    override val type = ShareSourceType.BNP
}
