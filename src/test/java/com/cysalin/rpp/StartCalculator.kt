package com.cysalin.rpp

import android.widget.TextView
import extensions.isPremiumUser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: opens the calculator as its launcher does and presses the keys given in -Dkeys,
 * printing the fields after each (see README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartCalculator {
    @Test
    fun start() {
        val screen = CalculatorScreen()
        println("calculator open: expression='${screen.expression}' result='${screen.result}' premium=${isPremiumUser(screen.activity)}")
        var toasts = ShadowToast.shownToastCount()
        // Keys are separated by spaces; with no keys property only the opening line is printed.
        for (key in System.getProperty("keys", "").split(" ").filter { it.isNotEmpty() }) {
            try {
                screen.press(key)
            } catch (e: IllegalArgumentException) {
                println("$key: ${e.message}")
                continue
            }
            println("$key: expression='${screen.expression}' result='${screen.result}' premium=${isPremiumUser(screen.activity)}")
            // The count is compared, so a toast is printed only once.
            if (ShadowToast.shownToastCount() > toasts) println("   toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            val dialog = ShadowDialog.getLatestDialog()
            // Only a dialog still showing after the press is printed.
            if (dialog?.isShowing == true) {
                println("   dialog: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
            }
        }
    }
}
