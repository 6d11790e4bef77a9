package calculator

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.cysalin.rpp.CalculationActivity
import com.cysalin.rpp.R
import extensions.isNumeric
import extensions.removeSeparators
import utils.NumberFormatter
import utils.PreferenceStore

/**
 * Evaluates the expression on each change of the field it watches: (activity, 1) the input,
 * (activity, 0) its copy in textView. A plain number or an empty field clears the result.
 */
class ExpressionTextWatcher(private val activity: CalculationActivity, private val mode: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Grouping commas go first, so "1,234" is seen as the number 1234.
        val text = removeSeparators(s.toString().trim())
        // A lone number such as "-12.5" gives an empty expression, which clears the result instead
        // of repeating the input.
        val expression = if (isNumeric(text)) "" else activity.addImplicitMultiplication(text, 0)
        activity.calculatorViewModel.evaluate(expression)
    }
}

/**
 * 0: shows each result; 1: the store's answer to an acknowledgement; 2: follows whether the splash
 * ad is showing; 3: the toolbar menu.
 */
class ActivityListener(private val activity: CalculationActivity, private val mode: Int) :
    Observer<Any?>, AcknowledgePurchaseResponseListener, Toolbar.OnMenuItemClickListener {

    override fun onChanged(value: Any?) {
        when (mode) {
            0 -> {
                // Each result puts both fields back to the normal text color.
                val textColor = ContextCompat.getColor(activity, R.color.text)
                activity.viewBinding.etInputValue.setTextColor(textColor)
                activity.getOutputView().setTextColor(textColor)
                // value is the view model's result string, empty while there is none; grouping
                // commas are added before it is shown.
                activity.showTrimmedResult(NumberFormatter.formatNumber(value as String))
                // A new result also ends any wait dialog still up.
                activity.progressDialog.dismiss()
            }

            // Anything but true, null included, counts as no ad showing; InterAdRunnable reads
            // this key before it shows the splash ad.
            2 -> PreferenceStore.getInstance(activity).putBoolean("inter_ad_showing", value == true)
        }
    }

    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // The views are changed on the UI thread, whichever thread delivers the answer.
            activity.runOnUiThread(ActivityRunnable(activity, 1))
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Other items return false, so the toolbar's default handling still runs for them.
        if (item.itemId != R.id.remove_ads) return false
        // The provider's value is cast to String, so it must hold the product id.
        activity.billingClient?.launchPurchaseFlow(activity.productIdProvider.value as String)
        return true
    }
}

/** 0: ends the splash-ad overlay; 1: applies an owned purchase (premium: no ads). */
class ActivityRunnable(private val activity: CalculationActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.viewBinding.layoutLoadingAd.visibility = View.GONE
                // Once set, InterAdRunnable no longer shows the splash ad.
                PreferenceStore.getInstance(activity).putBoolean("is_main_content", true)
            }

            1 -> {
                // The same key isPremiumUser reads; the two must stay identical.
                PreferenceStore.getInstance(activity).putBoolean("is_permium", true)
                // The banner view is removed as well as hidden, so no ad stays loaded behind the
                // frame.
                activity.viewBinding.frameMainBottom.removeAllViews()
                activity.viewBinding.frameMainBottom.visibility = View.GONE
                // An owned purchase is no longer offered from the menu.
                activity.viewBinding.topAppBar.menu.findItem(R.id.remove_ads).isVisible = false
            }
        }
    }
}

/** 0: the product id of "remove ads"; 1: the context that ads are loaded with. */
class ActivityFunction(private val activity: CalculationActivity, private val mode: Int) : () -> Any? {
    override fun invoke(): Any? = when (mode) {
        0 -> activity.getString(R.string.remove_ads_product_id)
        else -> activity
    }
}

/** Shows or hides the scientific keys, turning the arrow. */
class ActivityClickListener(private val activity: CalculationActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val group = activity.viewBinding.constraintGroup
        // INVISIBLE counts as hidden too, so a tap then shows the keys.
        val show = group.visibility != View.VISIBLE
        group.visibility = if (show) View.VISIBLE else View.GONE
        activity.viewBinding.arrowImg.rotation = if (show) 0f else 180f
    }
}

/** The wait dialog's Cancel: stops the running calculation. */
class CancelClickListener(private val activity: CalculationActivity, private val mode: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The result stays empty, since evaluate cleared it when the run began.
        activity.calculatorViewModel.cancelCalculation()
        dialog?.dismiss()
    }
}

/** The wait dialog's Wait: closes it and lets the calculation go on. */
object WaitClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
