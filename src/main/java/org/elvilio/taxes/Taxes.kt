/*
 * Holds the loaded taxes in a shared singleton and totals those that apply to a buy, sell or gain
 * amount. loadData must run first, because until then the list is empty.
 */
package org.elvilio.taxes

import java.io.File
import java.math.BigDecimal
import kotlinx.serialization.decodeFromString
import org.elvilio.taxes.model.Tax
import org.elvilio.taxes.model.TaxCalculationMode
import org.elvilio.utils.BigDecimalUtils
import org.elvilio.utils.Constants
import org.elvilio.utils.Utils

object Taxes {

    private var taxes: List<TaxExecutor> = emptyList()
    private var initialCost: BigDecimal? = null

    fun loadData() {
        val file = File(Utils.directory,"taxes.json")
        // The file in Utils.directory is preferred; otherwise taxes.json is looked up relative to
        // the working directory.
        val taxesFile = if (file.exists()) file else File("taxes.json")

        val taxes = if (taxesFile.exists()) {
            val json = taxesFile.readText()
            Constants.JSON.decodeFromString<MutableList<Tax>>(json)
        } else {
            println("Could not find \"taxes.json\"")
            null
        }

        // If no file was found, the previously loaded list is kept. Taxes with mode NONE are
        // dropped.
        taxes?.let { t ->
            this.taxes = t.filterNot { it.mode == TaxCalculationMode.NONE }.map { TaxExecutor(it) }
        }
    }

    fun buyTaxes(value: BigDecimal): BigDecimal {
        return evaluate(this.taxes.filter { it.tax.mode == TaxCalculationMode.BUY || it.tax.mode == TaxCalculationMode.BOTH }, value)
    }

    fun sellTaxes(value: BigDecimal): BigDecimal {
        return evaluate(this.taxes.filter { it.tax.mode == TaxCalculationMode.SELL || it.tax.mode == TaxCalculationMode.BOTH }, value)
    }

    fun gainTaxes(value: BigDecimal): BigDecimal {
        return evaluate(this.taxes.filter { it.tax.mode == TaxCalculationMode.GAIN }, value)
    }

    /**
     * Every selected tax is evaluated on the same input value, and the results are passed to
     * BigDecimalUtils.sum.
     */
    private fun evaluate(taxes: List<TaxExecutor>, value: BigDecimal): BigDecimal {
        return BigDecimalUtils.sum(taxes.map { it.evaluate(value) })
    }

}
