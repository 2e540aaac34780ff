/*
 * Serializable record of a name, share count, decimal value and optional taxes amount.
 */
package org.elvilio.portfolio.model

import java.math.BigDecimal

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Portfolio(
    val name: String, val shares: Int, @Contextual val value: BigDecimal, @Contextual val taxes: BigDecimal? = null
)
