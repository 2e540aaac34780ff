/*
 * Loads a taxes.json with a rule of every mode through withDataFiles and checks buy, sell and gain
 * sums. It then evaluates conditions and formulas on their own for precedence, parentheses, min,
 * max, modulo and division.
 */
package org.elvilio.taxes

import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.elvilio.withDataFiles

class TaxesTest {

    @Test
    fun `buy, sell and gain taxes sum the rules of their modes through nested conditions`() {
        val taxes = """[
            {"name": "commission", "mode": "BOTH", "calculation": {
                "condition": "${'$'}v < 1000",
                "conditionMet": {"formula": "3"},
                "conditionFailed": {"condition": "${'$'}v <= 5000",
                    "conditionMet": {"formula": "max(5, ${'$'}v * 0.002)"},
                    "conditionFailed": {"formula": "min(20, 4 + ${'$'}v * 0.001)"}}}},
            {"name": "stamp", "mode": "BUY", "calculation": {"formula": "1.5"}},
            {"name": "exit", "mode": "SELL", "calculation": {"formula": "(${'$'}v - 100) / 100"}},
            {"name": "profit", "mode": "GAIN", "calculation": {"formula": "${'$'}v * 0.19"}},
            {"name": "ignored", "mode": "NONE", "calculation": {"formula": "1000"}}
        ]"""
        withDataFiles("taxes.json" to taxes) {
            Taxes.loadData()
            // 500: commission 3 plus stamp 1.5 = 4.5; 4000: max(5, 8.000) + 1.5 = 9.500, its scale
            // coming from v·0.002.
            assertEquals(BigDecimal("4.5"), Taxes.buyTaxes(BigDecimal("500")))
            assertEquals(BigDecimal("9.500"), Taxes.buyTaxes(BigDecimal("4000")))
            // 100000: min(20, 104) + (100000−100)/100 = 20 + 999 = 1019; 6000: min(20, 10.000) +
            // 59 = 69.000. The NONE rule's 1000 enters no sum.
            assertEquals(BigDecimal("1019"), Taxes.sellTaxes(BigDecimal("100000")))
            assertEquals(BigDecimal("69.000"), Taxes.sellTaxes(BigDecimal("6000")))
            assertEquals(BigDecimal("19.00"), Taxes.gainTaxes(BigDecimal("100")))
        }
    }

    @Test
    fun `conditions and formulas keep the precedence of their operators`() {
        // && binds tighter than ||, so this is (v > 10 && v < 20) || v == 5, and 5.0 counts as
        // equal to 5.
        val condition = ConditionProcess("\$v > 10 && \$v < 20 || \$v == 5")
        assertTrue(condition.evaluate(BigDecimal("5.0")))
        assertTrue(condition.evaluate(BigDecimal("15")))
        assertFalse(condition.evaluate(BigDecimal("20")))
        assertFalse(ConditionProcess("\$v > 100 && (\$v < 20 || \$v == 50)").evaluate(BigDecimal("50")))
        assertEquals(BigDecimal("17"), FormulaProcess("2 + \$v * 3").evaluate(BigDecimal("5")))
        assertEquals(BigDecimal("25"), FormulaProcess("(2 + \$v) * 5").evaluate(BigDecimal("3")))
        assertEquals(BigDecimal("4"), FormulaProcess("max(min(\$v, 4), 1)").evaluate(BigDecimal("9")))
        assertEquals(BigDecimal("1"), FormulaProcess("\$v % 3").evaluate(BigDecimal("10")))
        // A quotient that does not end is cut to 16 significant digits.
        assertEquals(BigDecimal("3.333333333333333"), FormulaProcess("\$v / 3").evaluate(BigDecimal("10")))
    }
}
