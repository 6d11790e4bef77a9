/*
 * Unit-tests ExpressionEvaluator directly, without Android, on the calculator's own symbols (× ÷ −
 * √ ∛ π and the inverse functions), and also the separator and numeric helpers. eval builds a new
 * evaluator for each call, in degrees unless told otherwise. Each case checks the returned string,
 * and errors are expected as ArithmeticException.
 */
package com.cysalin.rpp

import expression.ExpressionEvaluator
import extensions.addSeparators
import extensions.isNumeric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpressionEvaluatorTest {
    private fun eval(expression: String, degrees: Boolean = true) = ExpressionEvaluator(degrees).evaluate(expression)

    @Test
    fun precedenceAndBrackets() {
        assertEquals("14", eval("2+3×4"))
        assertEquals("20", eval("(2+3)×4"))
        assertEquals("1", eval("8÷4÷2"))
        // Unclosed brackets are closed at the end, so ((2+3 gives 5.
        assertEquals("5", eval("((2+3"))
        // Results are cut to 15 significant digits.
        assertEquals("0.333333333333333", eval("1÷3"))
    }

    @Test
    fun unaryMinus() {
        // Unary minus binds looser than ^, so −2^2 is −(2^2) = −4.
        assertEquals("-4", eval("−2^2"))
        assertEquals("-6", eval("2×−3"))
        assertEquals("8", eval("5−−3"))
        assertEquals("-1", eval("-5+4"))
    }

    @Test
    fun percentAndFactorial() {
        assertEquals("0.5", eval("50%"))
        assertEquals("20", eval("200×10%"))
        assertEquals("120", eval("5!"))
        assertEquals("1", eval("0!"))
    }

    @Test
    fun powersAndRoots() {
        // ^ is right-associative: 2^(3^2) = 2^9 = 512.
        assertEquals("512", eval("2^3^2"))
        assertEquals("9", eval("3^(2)"))
        assertEquals("0.5", eval("2^−1"))
        assertEquals("2", eval("4^0.5"))
        assertEquals("3", eval("√9"))
        assertEquals("-2", eval("∛(−8"))
    }

    @Test
    fun functionsConstantsAndENotation() {
        assertEquals("1", eval("ln(e"))
        assertEquals("3", eval("log(1000"))
        assertEquals("0", eval("sin(π", degrees = false))
        assertEquals("45", eval("tan⁻¹(1"))
        assertEquals("1501", eval("1.5E+3+1"))
        // Very large or small results switch to E notation; 10^15 already becomes 1E+15.
        assertEquals("1E+15", eval("10^15"))
        assertEquals("1E-11", eval("10^−11"))
    }

    @Test
    fun whatCannotBeComputedIsAnError() {
        // Malformed input throws too, alongside maths errors: a trailing operator, a bare E, a
        // function with no bracket, two dots in one number or an extra closing bracket.
        for (expression in listOf("5÷0", "√(−1", "0^−1", "(−8)^0.5", "3.5!", "(−1)!", "ln(0", "sin⁻¹(2", "2+", "2E", "sin5", "1.2.3", "(2))")) {
            assertThrows(expression, ArithmeticException::class.java) { eval(expression) }
        }
    }

    @Test
    fun separatorsGroupOnlyIntegerDigits() {
        // Only integer digits are grouped; the fraction 891 and the second operand 12 are left as
        // they are.
        assertEquals("1,234,567.891+12", addSeparators("1234567.891+12", strict = false))
        assertEquals("4.02E+9130", addSeparators("4.02E+9130", strict = false))
        assertEquals("12+3", addSeparators("12+3", strict = true))
        assertTrue(isNumeric("-4.02E+9130"))
        assertFalse(isNumeric("4−2"))
    }
}
