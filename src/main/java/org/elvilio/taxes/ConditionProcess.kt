package org.elvilio.taxes

import java.math.BigDecimal
import java.util.Stack

/**
 * A class to evaluate conditional expressions with various logical and comparison operations.
 * The expressions are provided as a string with '$v' representing the value to be compared,
 * and using the operators <=, >=, <, >, ==, &&, ||.
 *
 * @param condition The conditional expression string to evaluate.
 */
class ConditionProcess(condition: String) {

    companion object {
        /**
         * The dollar sign is escaped so this is the literal text "$v", not a string template.
         */
        private const val VALUE_TOKEN = "\$v"
    }

    private val rpn = infixToPostfix(tokenize(condition))

    /**
     * Evaluates the condition using a given value.
     *
     * @param value The value to be used in place of the '$v' token.
     * @return True if the condition holds, false otherwise.
     */
    fun evaluate(value: BigDecimal): Boolean = evaluatePostfix(rpn.map { if (it == VALUE_TOKEN) value else it })

    /**
     * Converts an infix expression to postfix notation (Reverse Polish Notation).
     *
     * @param tokens The tokens of the infix expression.
     * @return A list of tokens in postfix notation.
     */
    private fun infixToPostfix(tokens: List<String>): List<Any> {
        val precedence = mapOf("<=" to 2, ">=" to 2, "<" to 2, ">" to 2, "==" to 2, "&&" to 1, "||" to 0)

        val operators = Stack<String>()
        val output = mutableListOf<Any>()

        tokens.forEach { token ->
            when {
                // Numbers are stored as BigDecimal so evaluatePostfix can tell operands from
                // operator strings by type.
                token.toBigDecimalOrNull() != null -> output.add(token.toBigDecimal())
                token == VALUE_TOKEN -> output.add(token)
                token == "(" -> operators.push(token)
                token == ")" -> {
                    while (operators.isNotEmpty() && operators.peek() != "(") {
                        output.add(operators.pop())
                    }
                    // A ")" with no matching "(" is dropped without error.
                    if (operators.isNotEmpty() && operators.peek() == "(") operators.pop()
                }

                precedence.containsKey(token) -> {
                    // Elvis binds tighter than >=, so "(" (absent from the map) ranks -1 and is
                    // never popped here; equal ranks pop, so operators are left-associative.
                    while (operators.isNotEmpty() && precedence[operators.peek()] ?: -1 >= precedence[token]!!) {
                        output.add(operators.pop())
                    }
                    operators.push(token)
                }
            }
        }

        while (operators.isNotEmpty()) {
            output.add(operators.pop())
        }

        return output
    }

    /**
     * Evaluates a postfix (RPN) expression.
     *
     * @param rpn The list of tokens in postfix notation.
     * @return The result of the postfix expression evaluation.
     */
    private fun evaluatePostfix(rpn: List<Any>): Boolean {
        val stack = Stack<Any>()

        rpn.forEach { token ->
            when (token) {
                is BigDecimal -> stack.push(token)
                is Boolean -> stack.push(token)
                "<=", ">=", "<", ">", "==" -> {
                    // The right operand is popped first; swapping these would reverse every
                    // comparison.
                    val b = stack.pop() as BigDecimal
                    val a = stack.pop() as BigDecimal
                    stack.push(
                        when (token) {
                            "<=" -> a <= b
                            ">=" -> a >= b
                            "<" -> a < b
                            ">" -> a > b
                            "==" -> a.compareTo(b) == 0
                            else -> throw IllegalArgumentException("Operador desconocido: $token")
                        }
                    )
                }

                "&&" -> {
                    val b = stack.pop() as Boolean
                    val a = stack.pop() as Boolean
                    stack.push(a && b)
                }

                "||" -> {
                    val b = stack.pop() as Boolean
                    val a = stack.pop() as Boolean
                    stack.push(a || b)
                }
            }
        }

        // An empty expression leaves nothing to pop and throws EmptyStackException.
        return stack.pop() as Boolean
    }

    /**
     * Tokenizes the input expression into numbers, operators, and parentheses.
     *
     * @param expression The input expression string.
     * @return A list of tokens.
     */
    private fun tokenize(expression: String): List<String> {
        // Any text the pattern does not match is silently skipped, including spaces, letters and a
        // minus sign, so "-5" reads as 5.
        val regex = Regex("(\\d+(\\.\\d+)?|<=|>=|<|>|==|&&|\\|\\||\\(|\\)|\\\$v)")
        return regex.findAll(expression).map { it.value }.toList()
    }
}
