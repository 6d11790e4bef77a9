/*
 * Checks that the launcher intent opens the calculator with both fields empty, the listed keys
 * shown with their labels, the equals key visible and the remove-ads item offered when nothing is
 * owned.
 */
package com.cysalin.rpp

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorAppTest {
    @Test
    fun launcherOpensTheCalculatorScreen() {
        val screen = CalculatorScreen()
        val activity = screen.activity
        assertEquals("", screen.expression)
        assertEquals("", screen.result)
        // The rad key reads DEG while degrees are in use.
        for ((id, label) in listOf(R.id.button_seven to "7", R.id.button_subtraction to "−", R.id.button_sin to "sin", R.id.button_rad to "DEG")) {
            val key = activity.findViewById<Button>(id)!!
            assertEquals(label, key.text.toString())
            assertTrue(key.isShown)
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_equal)!!.visibility)
        assertTrue(activity.viewBinding.topAppBar.menu.findItem(R.id.remove_ads).isVisible)
    }
}
