package com.cysalin.rpp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app as its launcher starts it in Robolectric, with its keys pressed by label ("=" and "⌫"
 * for the image keys, "()" for the bracket key, "remove_ads" for the menu item); each press waits
 * for the live result.
 */
class CalculatorScreen {
    /**
     * setup() runs the activity through create, start and resume.
     */
    val controller: ActivityController<CalculationActivity> = launch()
    val activity: CalculationActivity
        get() = controller.get()
    val expression: String
        get() = activity.etInput.text.toString()
    val result: String
        get() = activity.getOutputView().text.toString()

    fun press(vararg keys: String) {
        for (key in keys) {
            click(key)
            settle()
        }
    }

    /** Presses [key], or taps the toolbar menu item of that id name, without waiting for the result. */
    fun click(key: String) {
        val menu = activity.viewBinding.topAppBar.menu
        // Only visible items match, by resource entry name, so a hidden remove_ads falls through
        // to the key search and throws.
        val item = (0 until menu.size()).map(menu::getItem)
            .find { it.isVisible && activity.resources.getResourceEntryName(it.itemId) == key }
        if (item != null) {
            menu.performIdentifierAction(item.itemId, 0)
            return
        }
        val view = findKey(activity.window.decorView, key)
            ?: throw IllegalArgumentException("no key labelled '$key'")
        view.performClick()
    }

    /** Runs the main looper until the running evaluation has posted its result. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Evaluation can finish off the main thread; polling every 2 ms and idling lets its posted
        // result land. A null job ends the loop at once.
        while (activity.calculatorViewModel.job?.isCompleted == false) {
            Thread.sleep(2)
            looper.idle()
        }
    }

    private fun findKey(view: View, key: String): View? {
        // Hidden views and everything under them are skipped.
        if (view.visibility != View.VISIBLE) return null
        val label = when (view) {
            is Button -> view.text.toString().replace(" ", "")
            is ImageButton -> if (view.id == R.id.button_equal) "=" else "⌫"
            else -> null
        }
        if (label == key) return view
        if (view is ViewGroup) {
            // Depth-first; the first match wins.
            for (i in 0 until view.childCount) findKey(view.getChildAt(i), key)?.let { return it }
        }
        return null
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun launch(): ActivityController<CalculationActivity> {
            val context = RuntimeEnvironment.getApplication()
            // The activity comes from the launch intent, as the launcher would start it.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val activityClass = Class.forName(intent.component!!.className) as Class<CalculationActivity>
            return Robolectric.buildActivity(activityClass, intent).setup()
        }
    }
}
