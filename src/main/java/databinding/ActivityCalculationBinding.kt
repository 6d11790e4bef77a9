/*
 * ActivityCalculationBinding holds one typed reference per view of the calculator screen, so code
 * reaches each view as a field instead of looking it up by id. All fields are vals set once in the
 * constructor, so a new screen needs a new binding. The shown code reads it through
 * activity.viewBinding: frameMainBottom for the banner, layoutLoadingAd for the splash overlay,
 * constraintGroup and arrowImg for the scientific keys, topAppBar for the remove-ads item,
 * buttonRad for the angle mode and etInputValue for the input.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.viewbinding.ViewBinding
import com.cysalin.rpp.CutCopyPasteEditText

/** The views of layout activity_calculation, in the order CalculationActivity.onCreate binds them. */
class ActivityCalculationBinding(
    val rootLayout: LinearLayout,
    val arrowImg: ImageView,
    val buttonAddition: Button,
    val buttonBackSpace: ImageButton,
    val buttonClear: Button,
    val buttonCos: Button,
    val buttonCosInverse: Button,
    val buttonDivision: Button,
    val buttonDot: Button,
    val buttonDoubleZero: Button,
    val buttonE: Button,
    val buttonEight: Button,
    val buttonEqual: ImageButton,
    val buttonExchange: Button,
    val buttonFactorial: Button,
    val buttonFive: Button,
    val buttonFour: Button,
    val buttonLn: Button,
    val buttonLog: Button,
    val buttonMultiplication: Button,
    val buttonNine: Button,
    val buttonOne: Button,
    val buttonPercent: Button,
    val buttonPi: Button,
    val buttonPower: Button,
    val buttonRad: Button,
    val buttonSeven: Button,
    val buttonSin: Button,
    val buttonSinInverse: Button,
    val buttonSix: Button,
    val buttonSqrt: Button,
    val buttonSubtraction: Button,
    val buttonTan: Button,
    val buttonTanInverse: Button,
    val buttonThree: Button,
    val buttonTwo: Button,
    val buttonZero: Button,
    val constraintGroup: Group,
    val constraintLayout: ConstraintLayout,
    val etInputValue: CutCopyPasteEditText,
    val frameMainBottom: FrameLayout,
    val inputBox: LinearLayout,
    val layoutLoadingAd: RelativeLayout,
    val linearLayout: LinearLayout,
    val loadingProgress: ProgressBar,
    val modeText: TextView,
    val outputValue: TextView,
    val textView: TextView,
    val topAppBar: Toolbar,
) : ViewBinding {
    // rootLayout is what ViewBinding callers receive as the layout's root, such as the view to set
    // as content.
    override fun getRoot(): View = rootLayout
}
