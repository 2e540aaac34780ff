/*
 * Serializable tax: a name, when it applies, and its calculation rule.
 */
package org.elvilio.taxes.model

import kotlinx.serialization.Serializable

@Serializable
data class Tax(
    val name: String,
    val mode: TaxCalculationMode,
    val calculation: TaxCalculation
)
