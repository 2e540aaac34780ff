/*
 * Turns a tax's calculation tree into an evaluator that is built once at construction. Each node
 * either applies its formula, or tests its condition and recurses into the met or failed branch.
 */
package org.elvilio.taxes

import java.math.BigDecimal
import org.elvilio.taxes.model.Tax
import org.elvilio.taxes.model.TaxCalculation

class TaxExecutor(
    val tax: Tax
) {

    private val execute: TaxExecute = TaxExecute(this.tax.calculation)

    fun evaluate(value: BigDecimal): BigDecimal = this.execute.evaluate(value)

    private class TaxExecute(
        calculation: TaxCalculation,
    ) {

        private val condition: ConditionProcess? = calculation.condition?.let { ConditionProcess(it) }
        private val success: TaxExecute? = calculation.conditionMet?.let { TaxExecute(it) }
        private val fail: TaxExecute? = calculation.conditionFailed?.let { TaxExecute(it) }
        private val formula: FormulaProcess? = calculation.formula?.let { FormulaProcess(it) }

        // A formula takes priority. A node without one needs a condition and both branches, or !!
        // throws NullPointerException.
        fun evaluate(value: BigDecimal): BigDecimal =
            this.formula?.evaluate(value)
                ?: if (this.condition!!.evaluate(value)) this.success!!.evaluate(value) else this.fail!!.evaluate(value)

    }
}
