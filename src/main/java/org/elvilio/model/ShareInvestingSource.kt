/*
 * Serializable share source keyed by an integer id; by default auto-disable is off and every
 * ShowingField entry is shown.
 */
package org.elvilio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Source to get Share from Investing.
 */
@Serializable
@SerialName("INVESTING")
data class ShareInvestingSource(
    val investingId: Int,
    override val autoDisable: Boolean = false,
    override val showingFields: List<ShowingField> = ShowingField.entries
) : ShareSource() {
    /**
     * Constant for every instance and matches the INVESTING serial name.
     */
    override val type = ShareSourceType.INVESTING
}
