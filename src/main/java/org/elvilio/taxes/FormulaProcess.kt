/*
 * Evaluates an arithmetic formula over one input value. The constructor tokenizes the formula and
 * reorders it once into postfix order with a shunting-yard pass. Each evaluate call replaces every
 * $v placeholder with the given value and runs the postfix list on a stack. Numbers, + - * / %,
 * parentheses, and two-argument min and max are supported.
 */
package org.elvilio.taxes

import java.math.BigDecimal
import java.math.MathContext
import java.util.Stack

class FormulaProcess(formula: String) {

    private val rpn: List<Any> = infixToPostfix(tokenize(formula))

    /**
     * $v stays a String in the postfix list so this map can substitute the value on each call.
     */
    fun evaluate(value: BigDecimal): BigDecimal = evaluatePostfix(rpn.map { if (it == VALUE_TOKEN) value else it })

    // Shunting-yard conversion to reverse Polish notation, with min/max as two-argument functions
    private fun infixToPostfix(tokens: List<String>): List<Any> {
        val precedence = mapOf(
            "+" to 1, "-" to 1,
            "*" to 2, "/" to 2, "%" to 2
        )
        val operators = Stack<String>()
        val output = mutableListOf<Any>()

        for (token in tokens) {
            when {
                token.toBigDecimalOrNull() != null -> output.add(token.toBigDecimal())
                token == VALUE_TOKEN -> output.add(VALUE_TOKEN)
                token == "(" -> operators.push(token)
                token == ")" -> {
                    while (operators.isNotEmpty() && operators.peek() != "(") {
                        output.add(operators.pop())
                    }
                    if (operators.isNotEmpty() && operators.peek() == "(") {
                        operators.pop()
                    }
                    // After a closing parenthesis, a function name left on top belongs to that
                    // group, so min ( 2 , 3 ) yields 2 3 min.
                    if (operators.isNotEmpty() && operators.peek() in listOf("min", "max")) {
                        output.add(operators.pop())
                    }
                }
                token == "min" || token == "max" -> operators.push(token)
                precedence.containsKey(token) -> {
                    // Entries without a precedence, namely "(", min and max, count as 0 and are
                    // never popped here. Using >= pops operators of equal precedence first, so 10
                    // - 3 - 2 becomes 10 3 - 2 - and gives 5.
                    while (operators.isNotEmpty() && (precedence[operators.peek()] ?: 0) >= precedence[token]!!) {
                        output.add(operators.pop())
                    }
                    operators.push(token)
                }
                token == "," -> {
                    // A comma flushes the first argument's operators up to, but not including, the
                    // group's opening parenthesis.
                    while (operators.isNotEmpty() && operators.peek() != "(") {
                        output.add(operators.pop())
                    }
                }
            }
        }

        while (operators.isNotEmpty()) {
            output.add(operators.pop())
        }

        return output
    }

    private fun evaluatePostfix(rpn: List<Any>): BigDecimal {
        val stack = Stack<BigDecimal>()

        for (token in rpn) {
            when (token) {
                is BigDecimal -> stack.push(token)
                in listOf("+", "-", "*", "/", "%") -> {
                    // The right operand is popped first, which keeps a - b and a / b in the order
                    // they were written.
                    val b = stack.pop()
                    val a = stack.pop()
                    stack.push(
                        when (token) {
                            "+" -> a + b
                            "-" -> a - b
                            "*" -> a * b
                            "/" -> a.divide(b, MathContext.DECIMAL64)
                            "%" -> (a % b)
                            else -> throw IllegalArgumentException("Operador desconocido: $token")
                        }
                    )
                }
                "min" -> {
                    val b = stack.pop()
                    val a = stack.pop()
                    stack.push(a.min(b))
                }
                "max" -> {
                    val b = stack.pop()
                    val a = stack.pop()
                    stack.push(a.max(b))
                }
            }
        }

        return stack.pop()
    }

    private fun tokenize(expression: String): List<String> {
        // Numbers match only unsigned digits with an optional fraction, and characters that fit no
        // alternative, such as spaces, are skipped by findAll.
        val regex = Regex("(\\d+(\\.\\d+)?|\\+|-|\\*|/|%|\\(|\\)|\\\$v|min|max|,)")
        return regex.findAll(expression).map { it.value }.toList()
    }

    companion object {
        private const val VALUE_TOKEN = "\$v"
    }
}
