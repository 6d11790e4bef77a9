/*
 * Drives whole calculations through the launched screen: live results while typing, committing
 * with equals and the history row, angle modes that survive recreation, error display, implicit
 * multiplication, the wait dialog and cancelling a long evaluation, and a result returned from
 * another activity. Each test gets a fresh CalculatorScreen. press waits for each evaluation job
 * to finish, while click does not; the long-calculation tests rely on click to catch the dialog
 * while it is showing.
 */
package com.cysalin.rpp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalculationTest {
    private val screen = CalculatorScreen()
    private val activity get() = screen.activity

    @Test
    fun liveResultThenEqualsCommitsItAndStoresHistory() {
        val history = activity.historyViewModel
        // Reads the history table straight from the view model's database, in id order, as
        // input-result pairs.
        fun rows() = history.database.readableDatabase
            .rawQuery("SELECT input, result FROM history ORDER BY id", null)
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }
        // Rows already present are captured first, so the check needs only the new row appended
        // and does not depend on an empty table.
        val before = rows()

        screen.press("1", "2", "+", "3", "×", "4")
        // × binds tighter than +, so 12+3×4 is 12+12 = 24, shown live before equals.
        assertEquals("24", screen.result)
        screen.press("=")
        assertEquals("24", screen.expression)
        assertEquals("", screen.result)

        // History is saved in a child coroutine of viewModelScope; joining every child makes the
        // insert finish before the rows are read.
        runBlocking { history.viewModelScope.coroutineContext[Job]!!.children.toList().joinAll() }
        assertEquals(before + ("12+3×4" to "24"), rows())
    }

    @Test
    fun trigFollowsTheAngleMode() {
        screen.press("sin", "3", "0")
        // The screen starts in degrees, so sin 30 gives 0.5.
        assertEquals("0.5", screen.result)
        // Pressing DEG switches to radians (the key then reads RAD), and the live result is
        // recomputed as sin of 30 radians.
        screen.press("DEG")
        assertEquals("RAD", activity.viewBinding.buttonRad.text.toString())
        assertEquals("-0.988031624092862", screen.result)
        // After recreation the mode must still be radians, so it cannot live only in one activity
        // instance.
        screen.controller.recreate()
        assertEquals("RAD", activity.viewBinding.buttonRad.text.toString())
        screen.press("C", "INV", "sin⁻¹", "1")
        // In radians sin⁻¹(1) is π/2.
        assertEquals("1.5707963267949", screen.result)
    }

    @Test
    fun equalsShowsTheErrorInTheErrorColour() {
        // Division by zero and √(−1) give no live result; only equals shows the invalid message.
        for (keys in listOf(listOf("5", "÷", "0"), listOf("√", "()", "−", "1"))) {
            screen.press("C", *keys.toTypedArray())
            assertEquals("", screen.result)
            screen.press("=")
            assertEquals(activity.getString(R.string.invalid), screen.result)
            val errorColor = activity.calculatorViewModel.errorColor
            // Both the output and the input must take the view model's error colour.
            assertEquals(errorColor, activity.getOutputView().currentTextColor)
            assertEquals(errorColor, activity.etInput.currentTextColor)
        }
    }

    @Test
    fun valuesSideBySideAreMultiplied() {
        // The second bracket press after 3 closes the group, and 2(3) is read as 2×3 = 6.
        screen.press("2", "()", "3", "()")
        assertEquals("2(3)", screen.expression)
        assertEquals("6", screen.result)
        screen.press("C", "()", "2", "+", "()", "3", "()", "()", "π")
        // A × is inserted between the closing bracket and π, giving (2+3)×π = 5π.
        assertEquals(activity.addImplicitMultiplication("(2+(3))π", 0), "(2+(3))×π")
        assertEquals("15.707963267949", screen.result)
    }

    @Test
    fun longCalculationShowsTheWaitDialogUntilItsResult() {
        screen.press("3", "0", "0", "0")
        // click, not press, so the dialog can be seen before 3000! finishes evaluating.
        screen.click("!")
        screen.click("=")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        screen.settle()
        assertFalse(dialog.isShowing)
        // The value is far beyond the Double range, so it arrives as an E-notation string.
        assertEquals("4.14935960343785E+9130", screen.result)
        // Equals then commits that text as the expression.
        screen.press("=")
        assertEquals("4.14935960343785E+9130", screen.expression)
    }

    @Test
    fun cancelStopsTheLongCalculation() {
        screen.press("9", "9", "9", "9", "9")
        screen.click("!")
        screen.click("=")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button cancels: it must cancel the view model's job and leave no result.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        screen.settle()
        assertFalse(dialog.isShowing)
        assertTrue(activity.calculatorViewModel.job!!.isCancelled)
        assertEquals("", screen.result)
    }

    @Test
    fun aReturnedResultLandsInTheField() {
        val request = Intent(Intent.ACTION_VIEW)
        activity.startActivityForResult(request, 1)
        // Any activity started for a result lets the shadow deliver an OK result with a "result"
        // extra, which must land in the input field.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("result", "42"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("42", screen.expression)
        assertNotEquals(-1, activity.etInput.selectionStart)
        // The cursor sits after the inserted "42", at index 2.
        assertEquals(2, activity.etInput.selectionStart)
    }
}
