/*
 * Checks the input rules the keypad applies as keys are pressed. These cover digit grouping, which
 * operators may start an expression or replace one another, function keys that open a bracket and
 * add an implied ×, and the bracket key choosing to open or close. They also cover dots, backspace
 * and the row that hides the scientific keys. Each test uses a fresh CalculatorScreen and reads
 * the raw input text, commas included.
 */
package com.cysalin.rpp

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KeypadTest {
    private val screen = CalculatorScreen()

    @Test
    fun digitsAreGroupedAndADigitAfterAResultStartsFresh() {
        screen.press("1", "2", "3", "4")
        assertEquals("1,234", screen.expression)
        // After equals the result 1,235 becomes the expression, and the next digit replaces it
        // rather than being appended.
        screen.press("+", "1", "=")
        assertEquals("1,235", screen.expression)
        screen.press("7")
        assertEquals("7", screen.expression)
    }

    @Test
    fun operatorRules() {
        // × and + cannot start an expression, but − can as a sign, and a following + does not
        // replace it.
        screen.press("×", "+")
        assertEquals("", screen.expression)
        screen.press("−", "+")
        assertEquals("−", screen.expression)
        // A second operator replaces the first, so 5+× becomes 5×.
        screen.press("C", "5", "+", "×")
        assertEquals("5×", screen.expression)

        // The text is set directly to end in E; a + after it is refused and a format-error toast
        // is shown.
        screen.activity.etInput.setText("2E")
        screen.activity.etInput.setSelection(2)
        screen.press("+")
        assertEquals("2E", screen.expression)
        assertEquals(screen.activity.getString(R.string.formate_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun functionsOpenTheirBracketAndMultiplyAfterADigit() {
        screen.press("sin")
        assertEquals("sin(", screen.expression)
        // The cursor lands after the opening bracket, at index 4.
        assertEquals(4, screen.activity.etInput.selectionStart)
        screen.press("C", "INV", "sin⁻¹")
        assertEquals("sin⁻¹(", screen.expression)
        // INV toggles back and restores the plain labels.
        screen.press("INV")
        assertEquals("sin", screen.activity.viewBinding.buttonSin.text.toString())
        screen.press("C")
        // Clicked through the binding rather than by label, because CalculatorScreen finds keys by
        // label only among visible views.
        screen.activity.viewBinding.buttonCosInverse.performClick()
        screen.press("5")
        assertEquals("cos⁻¹(5", screen.expression)
        screen.press("C", "2", "ln")
        assertEquals("2×ln(", screen.expression)
        // After a digit each of these keys inserts × first; √ and π add no bracket.
        for ((key, expected) in listOf("log" to "2×log(", "√" to "2×√", "π" to "2×π")) {
            screen.press("C", "2", key)
            assertEquals(expected, screen.expression)
        }
        // nothing is typed into a function name
        screen.activity.etInput.setText("sin")
        // The cursor sits right after the name, where no bracket has been opened yet.
        screen.activity.etInput.setSelection(3)
        screen.press("5")
        assertEquals("sin", screen.expression)
    }

    @Test
    fun bracketKeyOpensOrClosesAsTheExpressionNeeds() {
        // The key opens a bracket at the start or after an operator and closes one while brackets
        // are open after a value. Once all brackets are closed it opens again.
        screen.press("()", "2", "+", "()")
        assertEquals("(2+(", screen.expression)
        screen.press("3", "()", "()")
        assertEquals("(2+(3))", screen.expression)
        screen.press("()")
        assertEquals("(2+(3))(", screen.expression)
    }

    @Test
    fun dotRules() {
        // A dot with no digit before it gets a leading 0, and a second dot in the same number is
        // ignored.
        screen.press(".")
        assertEquals("0.", screen.expression)
        screen.press("5", ".")
        assertEquals("0.5", screen.expression)
        screen.press("C", "1", "2", "3", "4", ".", "5", "6", "7", "8")
        assertEquals("1,234.5678", screen.expression)
        // The dot check applies to the number being typed, so the one after + may take a dot while
        // its separator stays in place.
        screen.press("C", "1", "2", "3", "4", "+", "1", "2", "3", "4", "5", ".")
        assertEquals("1,234+12,345.", screen.expression)
    }

    @Test
    fun backspaceRemovesAFunctionNameWholeAndRegroups() {
        // sin( is removed by one backspace.
        screen.press("7", "+", "sin", "⌫")
        assertEquals("7+", screen.expression)
        // Deleting a digit regroups, so 1,234 becomes 123 with no comma.
        screen.press("C", "1", "2", "3", "4", "⌫")
        assertEquals("123", screen.expression)
        // A trailing dot is removed on its own.
        screen.press("C", "1", "2", "3", ".", "⌫")
        assertEquals("123", screen.expression)
    }

    @Test
    fun clearEmptiesBothFields() {
        screen.press("1", "+", "2")
        assertEquals("3", screen.result)
        screen.press("C")
        assertEquals("", screen.expression)
        assertEquals("", screen.result)
    }

    @Test
    fun arrowRowHidesAndShowsTheScientificKeys() {
        val binding = screen.activity.viewBinding
        // The arrow row hides the scientific keys while the number keys stay shown; a second click
        // brings them back.
        binding.linearLayout.performClick()
        assertFalse(binding.buttonSin.isShown)
        assertTrue(binding.buttonSeven.isShown)
        binding.linearLayout.performClick()
        assertEquals(View.VISIBLE, binding.buttonSin.visibility)
    }
}
