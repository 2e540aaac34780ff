/*
 * Nestable serializable rule with an optional formula and condition, plus nested rules for met and
 * failed cases, all null by default.
 */
package org.elvilio.taxes.model

import kotlinx.serialization.Serializable

@Serializable
data class TaxCalculation(
    val formula: String? = null,
    val condition: String? = null,
    val conditionMet: TaxCalculation? = null,
    val conditionFailed: TaxCalculation? = null
)
