/*
 * Runs a calculator keypad screen. Every tap enters onClick, which snapshots the caret position,
 * the text length and the field's editable text into cursorPosition, inputLength and
 * expressionBuilder, applies that button's rules, and splices text in through insertText, which
 * also regroups digits. The helpers index that snapshot with cursorPosition - 1, so they must run
 * after onClick or onCreate has refreshed it. Results come from CalculatorViewModel through text
 * watchers and a result observer, and its isResultShown flag tells the next keystroke whether to
 * start a fresh expression. onCreate also binds views by hand, shows ads to non-premium users,
 * opens billing and counts launches.
 */
package com.cysalin.rpp

import ads.ADUnit
import ads.BannerAdListener
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.viewbinding.ViewBindings
import billing.BillingHelper
import billing.BillingListener
import calculator.ActivityClickListener
import calculator.ActivityFunction
import calculator.ActivityListener
import calculator.ActivityRunnable
import calculator.BannerAdCallback
import calculator.CalculatorViewModel
import calculator.CancelClickListener
import calculator.ExpressionTextWatcher
import calculator.HistoryViewModel
import calculator.InsertHistoryTask
import calculator.InterAdCallback
import calculator.InterAdRunnable
import calculator.NumericOutputTask
import calculator.OutputTask
import calculator.SplashAdHolder
import calculator.StartupTask
import calculator.WaitClickListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase
import com.cysalin.rpp.adsmanager.ADUnitPlacements
import com.cysalin.rpp.adsmanager.AdsPriority
import com.cysalin.rpp.adsmanager.InterAdPair
import com.cysalin.rpp.adsmanager.loadInterAd
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import databinding.ActivityCalculationBinding
import expression.matchesCharAt
import extensions.addSeparators
import extensions.isInvalidChar
import extensions.isNumeric
import extensions.isPremiumUser
import extensions.removeSeparators
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import utils.NumberFormatter
import utils.PreferenceStore

/** Calculator screen with history, ads and billing support. */
class CalculationActivity : AppCompatActivity(), View.OnClickListener, BillingListener {

    // views, view models, and app state
    lateinit var viewBinding: ActivityCalculationBinding
    /**
     * Both view models come from the activity's ViewModelStore in onCreate, so they must not be
     * touched before that point.
     */
    lateinit var calculatorViewModel: CalculatorViewModel
    lateinit var historyViewModel: HistoryViewModel
    /**
     * Caret position captured at the start of onClick. Helpers read this field rather than the
     * live selection, and insertText does not update it, so after an insert it still holds the
     * pre-insert position; callers add the inserted length to it when they move the caret again.
     */
    var cursorPosition = 0
    /**
     * Text length captured with cursorPosition; it is only compared with INITIAL_VALUE in the
     * operator-replace and backspace paths.
     */
    var inputLength = 0
    lateinit var etInput: CutCopyPasteEditText
    lateinit var progressDialog: AlertDialog
    var interAd: InterAdPair? = null
    /**
     * The lazy initializer is ActivityFunction(this, 0); every use casts the value to String and
     * treats it as the billing product id.
     */
    val productIdProvider = lazy(ActivityFunction(this, 0))
    /**
     * Refreshed from etInput.text at the start of every onClick, so branches can edit and index
     * the current expression without copying it first.
     */
    var expressionBuilder = SpannableStringBuilder("")
    var billingClient: BillingHelper? = null

    // character groups used by formatting rules
    val postfixChars = charArrayOf('!', 'π', '%', 'e', ')')
    /**
     * Only handleFunctionButton reads this, to let "%" or "!" follow e, ")" or π.
     */
    val constantChars = charArrayOf('e', ')', 'π')
    /**
     * insertParenthesis always opens a new bracket after one of these, never closes one.
     */
    val operators = arrayOf("+", "−", "÷", "×", "√", "^")
    /**
     * A digit before the caret makes functions and constants add an implicit "×".
     */
    val digitChars = charArrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '0')
    /**
     * Letters that make up function names, plus space. A caret just after one of these sits inside
     * a name such as "sin", so most buttons insert nothing there.
     */
    val functionLetters =
        charArrayOf('a', 'b', 'c', 'o', 't', 's', 'l', 'n', 'g', 'i', 'r', 'd', 'W', 'F', 'm', ' ')
    /**
     * x², "^" and "!" are refused right after any of these chars.
     */
    val operatorChars = charArrayOf('−', '+', '^', '×', '(', '÷', '!')
    /**
     * The decimal-point scan compares this array with one-char strings, so only its
     * single-character entries can ever match there.
     */
    val functionTokens = arrayOf(
        "+", "−", "×", "÷", "e", "ln(", "lg(",
        "cos⁻¹", "sin⁻¹", "abs(", "tan⁻¹",
        "cos(", "tan(", "sin(", "√", "!", "rad(",
        "a", "t", "s", "c", "l", "r")

    // input and result UI watchers
    val inputWatcher = ExpressionTextWatcher(this, 1)
    /**
     * Attached to viewBinding.textView in onCreate; inputWatcher goes on etInput.
     */
    val outputWatcher = ExpressionTextWatcher(this, 0)

    /**
     * Acknowledges purchases of the current product; for purchases that are already
     * acknowledged a task is posted to the UI thread.
     */
    override fun acknowledgePurchases(purchases: List<Purchase>) {
        // Each product of each purchase is checked on its own, so a purchase is handled once for
        // every product id that matches.
        for (purchase in purchases) {
            for (productId in purchase.products) {
                // Products other than the configured id are skipped.
                if (productIdProvider.value as String != productId) continue

                if (!purchase.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    // billingClient is set in onCreate right after the product id is read; the !!
                    // throws if a purchase callback arrives before that.
                    val client = billingClient!!
                    client.client?.acknowledgePurchase(params, ActivityListener(this, 1))
                    // An unacknowledged purchase only gets the acknowledge request, so the
                    // UI-thread task below runs only for purchases that were already acknowledged.
                    continue
                }

                // The UI step is posted with runOnUiThread because billing callbacks are not
                // guaranteed to arrive on the main thread.
                runOnUiThread(ActivityRunnable(this, 1))
            }
        }
    }

    override fun onClick(view: View?) {
        // Every branch below reads these three snapshots, not the live EditText state.
        cursorPosition = etInput.selectionStart
        inputLength = etInput.text.length
        expressionBuilder = etInput.text as SpannableStringBuilder

        when (view?.id) {
            // Switches the trig buttons between normal and inverse labels.
            R.id.button_exchange -> {
                // The trig branch reads the button label to decide what to insert, so once the
                // labels change, the same sin, cos and tan buttons insert "sin⁻¹(" and the others.
                if (viewBinding.buttonExchange.tag.toString() == "Non-Invert") {
                    viewBinding.buttonExchange.tag = "Invert"
                    viewBinding.buttonSin.text = "sin⁻¹"
                    viewBinding.buttonCos.text = "cos⁻¹"
                    viewBinding.buttonTan.text = "tan⁻¹"
                } else {
                    viewBinding.buttonExchange.tag = "Non-Invert"
                    viewBinding.buttonSin.text = "sin"
                    viewBinding.buttonCos.text = "cos"
                    viewBinding.buttonTan.text = "tan"
                }
            }

            R.id.button_clear -> {
                // Clears both the expression field and the result.
                etInput.setText("")
                // The input watcher reacts to the cleared field, and the result view is emptied
                // directly.
                viewBinding.outputValue.text = ""
            }

            R.id.button_rad -> {
                // Toggle DEG/RAD mode, which switches how trig operations are computed.
                val radButton = view as Button
                if (radButton.text.toString() == "DEG") {
                    radButton.text = "RAD"
                    // The text is then set again so the watcher reevaluates it in the new mode.
                    calculatorViewModel.setAngleMode(CalculatorViewModel.ANGLE_RAD)
                } else {
                    radButton.text = "DEG"
                    calculatorViewModel.setAngleMode(CalculatorViewModel.ANGLE_DEG)
                }

                // Writing the same trimmed text back fires inputWatcher, so the result is
                // recomputed in the new angle mode; the caret then moves to the end.
                val currentInput = getInputText()
                etInput.setText(currentInput)
                etInput.setSelection(currentInput.length)
            }

            R.id.button_zero, R.id.button_one, R.id.button_two, R.id.button_three,
            R.id.button_four, R.id.button_five, R.id.button_six, R.id.button_seven,
            R.id.button_eight, R.id.button_nine -> {
                // Digit rules:
                // - starting a fresh calculation replaces the previous result
                // - digits after values like e, ), π, ! or % use implicit multiplication
                // - digits are blocked when they would corrupt a function name token
                val output = (view as Button).text.toString()
                // After a shown result, a digit starts a new expression rather than extending the
                // old one; the reset to INITIAL_VALUE makes the next check take the plain-insert
                // path.
                if (calculatorViewModel.isResultShown) {
                    etInput.setText("")
                    expressionBuilder.clear()
                    cursorPosition = INITIAL_VALUE
                }

                // At the start of the field a digit always goes in unchanged.
                if (cursorPosition == INITIAL_VALUE) {
                    insertText(output)
                } else if (matchesCharAt(cursorPosition, -1, expressionBuilder, postfixChars)) {
                    // After a postfix char ('!', π, '%', e or ')') a "×" goes in first: with "2π"
                    // and the caret at 2, pressing 3 gives "2π×3". The caret then moves two chars
                    // past the old position, which is just after the new digit.
                    insertText("×$output")
                    etInput.setSelection(cursorPosition + 2)
                } else if (!matchesCharAt(cursorPosition, -1, expressionBuilder, functionLetters)) {
                    // Reached only when the previous char is not a function letter; otherwise no
                    // digit is added, though the result flag below is still cleared.
                    insertText(output)
                }
                // Any digit press ends the "result shown" state, even one that inserted nothing.
                calculatorViewModel.isResultShown = false
            }

            R.id.button_subtraction, R.id.button_addition, R.id.button_multiplication,
            R.id.button_division -> {
                // Operator rules:
                // - block invalid E-notation forms like "E+"
                // - block operators directly inside function names
                // - allow unary minus after an opening bracket
                // - replace trailing + - × ÷ with the newer operator
                val output = (view as Button).text.toString()
                // At the start of the field only "−" is accepted, as a leading sign; every
                // operator press there returns from onClick without touching isResultShown.
                val previousChar = if (cursorPosition == INITIAL_VALUE) {
                    if (output == "−") {
                        insertText(output)
                    }
                    return
                } else {
                    expressionBuilder[cursorPosition - 1]
                }

                if (previousChar == 'E' && (output == "+" || output == "×" || output == "÷" || output == "−")) {
                    Toast.makeText(this, getString(R.string.formate_error), Toast.LENGTH_SHORT)
                        .show()
                    return
                }

                when {
                    // The when order matters: the function-letter check comes first, so an
                    // operator is never split into a name such as "cos".
                    functionLetters.contains(expressionBuilder[cursorPosition - 1]) -> return
                    expressionBuilder[cursorPosition - 1] == '(' && output == "−" -> insertText(
                        output
                    )

                    expressionBuilder[cursorPosition - 1] == '(' && (output == "+" || output == "×" || output == "÷") -> return
                    // With the caret just after a leading "−", any further operator is refused, so
                    // "−" cannot turn into "−+".
                    cursorPosition == 1 && etInput.text.isNotEmpty() && etInput.text[0] == '−' -> return
                    // A trailing + − × ÷ is replaced. With "5+" and the caret at 2, pressing ×
                    // deletes "+" to give "5", then rebuilds "5" + "×" + "" = "5×" and puts the
                    // caret at 2.
                    charArrayOf('+', '−', '×', '÷').contains(expressionBuilder[cursorPosition - 1]) -> {
                        if (cursorPosition != INITIAL_VALUE && inputLength != INITIAL_VALUE) {
                            expressionBuilder.replace(
                                cursorPosition - 1, cursorPosition,
                                ""
                            )
                            etInput.setText(expressionBuilder)
                            // The shortened expression is also written into textView, which fires
                            // outputWatcher.
                            viewBinding.textView.setText(expressionBuilder)
                            etInput.setSelection(cursorPosition - 1)

                            val updatedExpression = expressionBuilder.toString()
                            // The new text is built from the string after deletion, so
                            // cursorPosition - 1 is where the old operator stood.
                            val updatedInput =
                                String.format(
                                    "%s%s%s",
                                    updatedExpression.substring(
                                        INITIAL_VALUE,
                                        cursorPosition - 1
                                    ),
                                    output,
                                    updatedExpression.substring(cursorPosition - 1)
                                )
                            etInput.setText(updatedInput)
                            etInput.setSelection(cursorPosition)
                        }
                        return
                    }

                    etInput.text.isEmpty() -> return
                    else -> insertText(output)
                }
            }

            R.id.button_sqrt, R.id.button_percent, R.id.button_e, R.id.button_pi,
            R.id.button_log, R.id.button_ln, R.id.button_factorial -> {
                // Special functions are inserted as tokens such as √ or !.
                handleFunctionButton(view as Button)
            }

            R.id.button_sin, R.id.button_tan, R.id.button_cos, R.id.button_sinInverse,
            R.id.button_cosInverse, R.id.button_tanInverse -> {
                // Trig function insertion:
                // - prepend a multiplication after a number or a closing value
                // - add an opening bracket immediately so the next argument is easy to type
                val output = (view as Button).text.toString()
                // Adding "(" at once means the next key types the argument.
                val openingFunction = "$output("
                // The label decides the case: the exchange toggle turns the same buttons into
                // their inverse forms.
                val isBasicTrig = output == "sin" || output == "cos" || output == "tan"
                val isInverseTrig = output == "sin⁻¹" || output == "cos⁻¹" || output == "tan⁻¹"

                if (calculatorViewModel.isResultShown) {
                    etInput.setText("")
                    expressionBuilder.clear()
                    cursorPosition = INITIAL_VALUE
                }

                when {
                    // At the start of the field no "×" can be needed.
                    cursorPosition == INITIAL_VALUE -> when {
                        isBasicTrig -> {
                            insertText(openingFunction)
                            // "sin(" is 4 chars, so the caret lands inside the bracket.
                            etInput.setSelection(cursorPosition + 4)
                        }

                        isInverseTrig -> {
                            insertText(openingFunction)
                            // "sin⁻¹(" is 6 chars: s, i, n, ⁻, ¹ and "(".
                            etInput.setSelection(cursorPosition + 6)
                        }
                    }

                    // After a postfix char such as π, "π" becomes "π×sin(", and the caret moves 5
                    // chars, the length of "×sin(".
                    isBasicTrig && matchesCharAt(cursorPosition, -1, expressionBuilder, postfixChars) -> {
                        insertText("×$output(")
                        etInput.setSelection(cursorPosition + 5)
                    }

                    isBasicTrig && matchesCharAt(cursorPosition, -1, expressionBuilder, digitChars) -> {
                        insertText("×$output(")
                        etInput.setSelection(cursorPosition + 5)
                    }

                    // Inside a function name nothing is inserted.
                    matchesCharAt(cursorPosition, -1, expressionBuilder, functionLetters) -> Unit

                    // After an operator or "(", the function goes in without "×".
                    !matchesCharAt(cursorPosition, -1, expressionBuilder, postfixChars) &&
                            !matchesCharAt(cursorPosition, -1, expressionBuilder, digitChars) -> when {
                        isBasicTrig -> {
                            insertText(openingFunction)
                            etInput.setSelection(cursorPosition + 4)
                        }

                        isInverseTrig -> {
                            insertText(openingFunction)
                            etInput.setSelection(cursorPosition + 6)
                        }
                    }

                    else -> {
                        // Only inverse labels get here, since basic trig after a digit or postfix
                        // char was handled above; "×sin⁻¹(" is 7 chars, which gives the offset
                        // below.
                        if (isInverseTrig) {
                            insertText("×$openingFunction")
                        }
                        etInput.setSelection(cursorPosition + 7)
                    }
                }
                // Counted for every trig press that reaches this point.
                calculatorViewModel.functionCount++
                calculatorViewModel.isResultShown = false
            }

            R.id.button_Power -> {
                val output = (view as Button).text.toString()
                // This one button acts as power or as parentheses depending on its current label.
                if (output == "^") {
                    if (cursorPosition == INITIAL_VALUE) return
                    if (matchesCharAt(cursorPosition, -1, expressionBuilder, functionLetters)) return
                    if (matchesCharAt(cursorPosition, -1, expressionBuilder, operatorChars)) return
                    // "^" is inserted after any char that is not an operator or a function letter.
                    insertText(output)
                } else if (output == "( )") {
                    // Parentheses are allowed at the start or anywhere except just after a
                    // function letter.
                    if (cursorPosition == INITIAL_VALUE) {
                        insertParenthesis()
                    } else if (!matchesCharAt(
                            cursorPosition,
                            -1,
                            expressionBuilder,
                            functionLetters
                        )
                    ) {
                        insertParenthesis()
                    }
                }
            }

            R.id.button_dot -> {
                insertDecimalPoint()
            }

            R.id.button_equal -> {
                // = runs the calculation, or shows the stored error message.
                val input = removeSeparators(getInputText())
                // The output is the live preview that the watchers already computed for the
                // current input.
                val output = viewBinding.outputValue.text.toString().trim()
                if (input.isNotEmpty()) {
                    // A factorial with no preview yet opens the long-operation dialog built in
                    // onCreate; its buttons or the error path dismiss it.
                    if (input.contains('!') && output.isEmpty()) {
                        progressDialog.show()
                    }

                    // A numeric preview is committed by NumericOutputTask without re-evaluating.
                    if (output.isNotEmpty() && isNumeric(removeSeparators(output))) {
                        lifecycleScope.launch(block = NumericOutputTask(this, output, null))
                        return
                    }

                    // With no published error id, R.string.invalid is used; -1 means there is no
                    // error.
                    val errorResId = calculatorViewModel.errorMessageId.value ?: R.string.invalid

                    if (errorResId != -1) {
                        // The error text is skipped when the input is itself a plain number. For
                        // example "1,234" loses its comma, becomes "1234" and matches the whole
                        // pattern, so nothing is shown.
                        val numberPattern = Regex("[0-9E-]+", RegexOption.IGNORE_CASE)
                        if (!numberPattern.matches(
                                viewBinding.etInputValue.text.toString().replace(",", "")
                            ) &&
                            !numberPattern.matches(
                                viewBinding.etInputValue.text.toString().replace(".", "")
                            )
                        ) {
                            val errorMessage = getString(errorResId)
                            showTrimmedResult(errorMessage)
                            viewBinding.etInputValue.setTextColor(calculatorViewModel.errorColor)
                            viewBinding.outputValue.setTextColor(calculatorViewModel.errorColor)
                            progressDialog.dismiss()
                        }
                        // Whenever an error id is set, = ends here whether or not the message was
                        // shown.
                        return
                    }

                    // A blank preview with no error leaves nothing to commit.
                    if (output.isEmpty()) return

                    // A non-numeric preview goes through OutputTask instead.
                    lifecycleScope.launch(block = OutputTask(this, output, null))
                }
            }

            R.id.button_backSpace -> {
                deleteLastCharacter()
            }

            R.id.button_doubleZero -> {
                if (calculatorViewModel.isResultShown) {
                    etInput.setText("")
                    expressionBuilder.clear()
                    cursorPosition = INITIAL_VALUE
                }

                // "00" is refused just after a function letter. insertText adds two to its caret
                // offset for this value, so the caret lands after both zeros.
                if (cursorPosition != INITIAL_VALUE) {
                    if (!functionLetters.contains(expressionBuilder[cursorPosition - 1])) {
                        insertText("00")
                    }
                } else {
                    insertText("00")
                }
                calculatorViewModel.isResultShown = false
            }
        }
    }

    /**
     * Binds calculator views, prepares ad and billing helpers, and wires calculator input behavior.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated and bound by hand below instead of through a generated inflate
        // call.
        val view: View = layoutInflater.inflate(R.layout.activity_calculation, null, false)

        // Local helper that fails at once with the resource name of any view missing from the
        // layout.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        // Each lookup either returns the view or throws through missingView, so the binding below
        // never holds a null view.
        val arrowImg = ViewBindings.findChildViewById<ImageView>(view, R.id.arrow_img) ?: missingView(R.id.arrow_img)
        val buttonAddition = ViewBindings.findChildViewById<Button>(view, R.id.button_addition) ?: missingView(R.id.button_addition)
        val buttonBackSpace = ViewBindings.findChildViewById<ImageButton>(view, R.id.button_backSpace) ?: missingView(R.id.button_backSpace)
        val buttonClear = ViewBindings.findChildViewById<Button>(view, R.id.button_clear) ?: missingView(R.id.button_clear)
        val buttonCos = ViewBindings.findChildViewById<Button>(view, R.id.button_cos) ?: missingView(R.id.button_cos)
        val buttonCosInverse = ViewBindings.findChildViewById<Button>(view, R.id.button_cosInverse) ?: missingView(R.id.button_cosInverse)
        val buttonDivision = ViewBindings.findChildViewById<Button>(view, R.id.button_division) ?: missingView(R.id.button_division)
        val buttonDot = ViewBindings.findChildViewById<Button>(view, R.id.button_dot) ?: missingView(R.id.button_dot)
        val buttonDoubleZero = ViewBindings.findChildViewById<Button>(view, R.id.button_doubleZero) ?: missingView(R.id.button_doubleZero)
        val buttonE = ViewBindings.findChildViewById<Button>(view, R.id.button_e) ?: missingView(R.id.button_e)
        val buttonEight = ViewBindings.findChildViewById<Button>(view, R.id.button_eight) ?: missingView(R.id.button_eight)
        val buttonEqual = ViewBindings.findChildViewById<ImageButton>(view, R.id.button_equal) ?: missingView(R.id.button_equal)
        val buttonExchange = ViewBindings.findChildViewById<Button>(view, R.id.button_exchange) ?: missingView(R.id.button_exchange)
        val buttonFactorial = ViewBindings.findChildViewById<Button>(view, R.id.button_factorial) ?: missingView(R.id.button_factorial)
        val buttonFive = ViewBindings.findChildViewById<Button>(view, R.id.button_five) ?: missingView(R.id.button_five)
        val buttonFour = ViewBindings.findChildViewById<Button>(view, R.id.button_four) ?: missingView(R.id.button_four)
        val buttonLn = ViewBindings.findChildViewById<Button>(view, R.id.button_ln) ?: missingView(R.id.button_ln)
        val buttonLog = ViewBindings.findChildViewById<Button>(view, R.id.button_log) ?: missingView(R.id.button_log)
        val buttonMultiplication = ViewBindings.findChildViewById<Button>(view, R.id.button_multiplication) ?: missingView(R.id.button_multiplication)
        val buttonNine = ViewBindings.findChildViewById<Button>(view, R.id.button_nine) ?: missingView(R.id.button_nine)
        val buttonOne = ViewBindings.findChildViewById<Button>(view, R.id.button_one) ?: missingView(R.id.button_one)
        val buttonPercent = ViewBindings.findChildViewById<Button>(view, R.id.button_percent) ?: missingView(R.id.button_percent)
        val buttonPi = ViewBindings.findChildViewById<Button>(view, R.id.button_pi) ?: missingView(R.id.button_pi)
        val buttonPower = ViewBindings.findChildViewById<Button>(view, R.id.button_Power) ?: missingView(R.id.button_Power)
        val buttonRad = ViewBindings.findChildViewById<Button>(view, R.id.button_rad) ?: missingView(R.id.button_rad)
        val buttonSeven = ViewBindings.findChildViewById<Button>(view, R.id.button_seven) ?: missingView(R.id.button_seven)
        val buttonSin = ViewBindings.findChildViewById<Button>(view, R.id.button_sin) ?: missingView(R.id.button_sin)
        val buttonSinInverse = ViewBindings.findChildViewById<Button>(view, R.id.button_sinInverse) ?: missingView(R.id.button_sinInverse)
        val buttonSix = ViewBindings.findChildViewById<Button>(view, R.id.button_six) ?: missingView(R.id.button_six)
        val buttonSqrt = ViewBindings.findChildViewById<Button>(view, R.id.button_sqrt) ?: missingView(R.id.button_sqrt)
        val buttonSubtraction = ViewBindings.findChildViewById<Button>(view, R.id.button_subtraction) ?: missingView(R.id.button_subtraction)
        val buttonTan = ViewBindings.findChildViewById<Button>(view, R.id.button_tan) ?: missingView(R.id.button_tan)
        val buttonTanInverse = ViewBindings.findChildViewById<Button>(view, R.id.button_tanInverse) ?: missingView(R.id.button_tanInverse)
        val buttonThree = ViewBindings.findChildViewById<Button>(view, R.id.button_three) ?: missingView(R.id.button_three)
        val buttonTwo = ViewBindings.findChildViewById<Button>(view, R.id.button_two) ?: missingView(R.id.button_two)
        val buttonZero = ViewBindings.findChildViewById<Button>(view, R.id.button_zero) ?: missingView(R.id.button_zero)
        val constraintGroup = ViewBindings.findChildViewById<Group>(view, R.id.constraintGroup) ?: missingView(R.id.constraintGroup)
        val constraintLayout = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintLayout) ?: missingView(R.id.constraintLayout)
        val etInputValue = ViewBindings.findChildViewById<CutCopyPasteEditText>(view, R.id.et_input_value) ?: missingView(R.id.et_input_value)
        val frameMainBottom = ViewBindings.findChildViewById<FrameLayout>(view, R.id.frame_main_bottom) ?: missingView(R.id.frame_main_bottom)
        val inputBox = ViewBindings.findChildViewById<LinearLayout>(view, R.id.inputBox) ?: missingView(R.id.inputBox)
        val layoutLoadingAd = ViewBindings.findChildViewById<RelativeLayout>(view, R.id.layout_loading_ad) ?: missingView(R.id.layout_loading_ad)
        val linearLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.linearLayout) ?: missingView(R.id.linearLayout)
        val loadingProgress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.loading_progress) ?: missingView(R.id.loading_progress)
        val modeText = ViewBindings.findChildViewById<TextView>(view, R.id.modeText) ?: missingView(R.id.modeText)
        val outputValue = ViewBindings.findChildViewById<TextView>(view, R.id.output_value) ?: missingView(R.id.output_value)
        val textView = ViewBindings.findChildViewById<TextView>(view, R.id.textView) ?: missingView(R.id.textView)
        val topAppBar = ViewBindings.findChildViewById<Toolbar>(view, R.id.topAppBar) ?: missingView(R.id.topAppBar)
        // The layout root must be a LinearLayout, or this cast throws.
        val rootLayout = view as LinearLayout
        // Arguments are positional and many share the Button type, so their order must match the
        // binding's constructor; swapping two buttons would still compile but wire the wrong
        // views.
        viewBinding = ActivityCalculationBinding(
            rootLayout, arrowImg, buttonAddition, buttonBackSpace, buttonClear,
            buttonCos, buttonCosInverse, buttonDivision, buttonDot, buttonDoubleZero,
            buttonE, buttonEight, buttonEqual, buttonExchange, buttonFactorial,
            buttonFive, buttonFour, buttonLn, buttonLog, buttonMultiplication,
            buttonNine, buttonOne, buttonPercent, buttonPi, buttonPower,
            buttonRad, buttonSeven, buttonSin, buttonSinInverse, buttonSix,
            buttonSqrt, buttonSubtraction, buttonTan, buttonTanInverse, buttonThree,
            buttonTwo, buttonZero, constraintGroup, constraintLayout, etInputValue,
            frameMainBottom, inputBox, layoutLoadingAd, linearLayout, loadingProgress,
            modeText, outputValue, textView, topAppBar
        )
        setContentView(rootLayout)
        // This flag is written false here and again below when there is no splash ad.
        PreferenceStore.getInstance(this).putBoolean("is_main_content", false)

        // Shows the loading overlay and the splash interstitial when one is already loaded.
        val interAdResult = SplashAdHolder.interAdPair?.let { splashAd ->
            if (splashAd.isLoaded) {
                viewBinding.layoutLoadingAd.visibility = View.VISIBLE
                // The splash interstitial is shown after 2000 ms and ActivityRunnable(this, 0)
                // runs after 3000 ms, both on the main looper that runs onCreate.
                Handler(Looper.myLooper()!!).postDelayed(InterAdRunnable(splashAd, this, 0), 2000L)
                Handler(Looper.myLooper()!!).postDelayed(ActivityRunnable(this, 0), 3000L)
                // Splash ad status changes are observed for the lifetime of this activity.
                SplashAdHolder.adStatus.observe(this, ActivityListener(this, 2))
            }
        }

        // The let body ends in an if with no else, so it yields Unit whether or not the ad is
        // loaded; this value is null only when no splash ad pair is held at all.
        if (interAdResult == null) {
            PreferenceStore.getInstance(this).putBoolean("is_main_content", false)
        }
        PreferenceStore.getInstance(this).putBoolean("inter_ad_showing", false)

        // Premium users skip loading the interstitial.
        if (!isPremiumUser(this)) {
            try {
                // Any Exception or Error thrown while loading is caught and ignored, so the screen
                // still opens.
                loadInterAd(
                    ADUnitPlacements.SPLASH_INTER_AD,
                    true,
                    InterAdCallback(this, 0),
                    ActivityFunction(this, 1)
                )
            } catch (e: Exception) {
            } catch (e: Error) {
            }
        }

        // Start Purchase
        val skuIDs = ArrayList<String>()
        // The lazy product id is read here, the first point that needs it.
        skuIDs.add(productIdProvider.value as String)
        // This activity is passed as both the context and the BillingListener, so the
        // acknowledgePurchases and resetPremiumFlag callbacks come back here.
        billingClient = BillingHelper(this, this, skuIDs, null, false)

        if (!isPremiumUser(this)) {
            // The bottom frame is the banner container; premium status is checked again with its
            // own context.
            val group = viewBinding.frameMainBottom
            val adUnit = ADUnit.BANNER_AD
            val bannerCallback = BannerAdCallback
            if (!isPremiumUser(group.context)) {
                when (adUnit.priority) {
                    AdsPriority.ADMOB, AdsPriority.ADMOB_FACEBOOK -> {
                        group.removeAllViews()
                        val adView = AdView(group.context)
                        var adSize = adUnit.adSize
                        // With no fixed size, an adaptive banner is sized in dp. Before layout the
                        // frame width is 0, so the screen width is used: 1080 px at density 2.75
                        // gives 392 dp.
                        if (adSize == null) {
                            // Adaptive banner sized to the container width, or the screen width before layout.
                            val displayMetrics = Resources.getSystem().displayMetrics
                            val density = displayMetrics.density
                            val frameWidth = group.width.toFloat()
                            val adWidth = ((if (frameWidth == 0.0f) displayMetrics.widthPixels.toFloat() else frameWidth) / density).toInt()
                            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(group.context, adWidth)
                        }
                        adView.setAdSize(adSize)
                        // adUnitId is a string resource id resolved here.
                        adView.adUnitId = group.context.getString(adUnit.adUnitId)
                        adView.loadAd(AdRequest.Builder().build())
                        adView.adListener = BannerAdListener(group, bannerCallback)
                        group.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    }

                    // For the FACEBOOK and FACEBOOK_ADMOB priorities the container is only
                    // emptied.
                    AdsPriority.FACEBOOK, AdsPriority.FACEBOOK_ADMOB -> group.removeAllViews()
                }
            } else {
                group.visibility = View.GONE
            }
        }

        viewBinding.linearLayout.setOnClickListener(ActivityClickListener(this, 0))

        // The dialog must exist before the first = press, which can show or dismiss it.
        progressDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.long_operation))
            .setMessage(getString(R.string.wait_for_calculation_to_finish))
            .setNegativeButton(getString(R.string.cancle), CancelClickListener(this, 0))
            .setPositiveButton(getString(R.string.wait), WaitClickListener)
            .create()

        etInput = viewBinding.etInputValue
        // Cut, copy and paste on the field are reported to CutCopyPasteLogger.
        etInput.setOnCutCopyPasteListener(CutCopyPasteLogger())

        // Initial snapshot, so helpers work even before the first tap.
        cursorPosition = etInput.selectionStart
        inputLength = etInput.text.length
        expressionBuilder = etInput.text as SpannableStringBuilder

        // The application-scoped factory gives both view models the Application.
        val viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        calculatorViewModel =
            ViewModelProvider(viewModelStore, viewModelFactory).get(CalculatorViewModel::class.java)

        historyViewModel =
            ViewModelProvider(viewModelStore, viewModelFactory).get(HistoryViewModel::class.java)

        // The count is read before it is incremented below, so the first launch reads 0 and stores
        // 1.
        val appLaunchCount =
            calculatorViewModel.getPreferences().sharedPreferences.getLong("app_launch_count", 0L)
        // The first-launch day is stored only while it is still 0, so later launches keep the
        // first timestamp.
        if (calculatorViewModel.getPreferences().sharedPreferences.getLong("app_last_launch_day", 0L) == 0L) {
            calculatorViewModel.getPreferences().sharedPreferences.edit().putLong(
                "app_last_launch_day",
                System.currentTimeMillis()
            ).apply()
        }

        calculatorViewModel.getPreferences().sharedPreferences.edit()
            .putLong("app_launch_count", appLaunchCount + 1L).apply()

        // Watchers are attached before any later setText, so every change from here on triggers
        // evaluation.
        etInput.addTextChangedListener(inputWatcher)
        viewBinding.textView.addTextChangedListener(outputWatcher)
        // Results from the view model are delivered to ActivityListener(this, 0) while this
        // activity is active.
        calculatorViewModel.result.observe(this, ActivityListener(this, 0))

        configureInputField()

        viewBinding.buttonDoubleZero.setOnClickListener(this)
        viewBinding.buttonZero.setOnClickListener(this)
        viewBinding.buttonOne.setOnClickListener(this)
        viewBinding.buttonTwo.setOnClickListener(this)
        viewBinding.buttonThree.setOnClickListener(this)
        viewBinding.buttonFour.setOnClickListener(this)
        viewBinding.buttonFive.setOnClickListener(this)
        viewBinding.buttonSix.setOnClickListener(this)
        viewBinding.buttonSeven.setOnClickListener(this)
        viewBinding.buttonEight.setOnClickListener(this)
        viewBinding.buttonNine.setOnClickListener(this)
        viewBinding.buttonEqual.setOnClickListener(this)
        viewBinding.buttonExchange.setOnClickListener(this)
        viewBinding.buttonSubtraction.setOnClickListener(this)
        viewBinding.buttonMultiplication.setOnClickListener(this)
        viewBinding.buttonAddition.setOnClickListener(this)
        viewBinding.buttonDivision.setOnClickListener(this)
        viewBinding.buttonDot.setOnClickListener(this)
        viewBinding.buttonSin.setOnClickListener(this)
        viewBinding.buttonTan.setOnClickListener(this)
        viewBinding.buttonCos.setOnClickListener(this)
        viewBinding.buttonSqrt.setOnClickListener(this)
        viewBinding.buttonFactorial.setOnClickListener(this)
        viewBinding.buttonClear.setOnClickListener(this)
        viewBinding.buttonLog.setOnClickListener(this)
        viewBinding.buttonLn.setOnClickListener(this)
        viewBinding.buttonPower.setOnClickListener(this)
        viewBinding.buttonPercent.setOnClickListener(this)
        viewBinding.buttonRad.setOnClickListener(this)
        viewBinding.buttonBackSpace.setOnClickListener(this)
        viewBinding.buttonE.setOnClickListener(this)
        viewBinding.buttonPi.setOnClickListener(this)
        viewBinding.buttonCosInverse.setOnClickListener(this)
        viewBinding.buttonTanInverse.setOnClickListener(this)
        viewBinding.buttonSinInverse.setOnClickListener(this)

        // The app bar comes from topAppBar in the layout, so the support action bar is hidden.
        supportActionBar?.hide()
        configureInputField()
        // The caret starts at the end of whatever text the field holds.
        etInput.setSelection(etInput.length())

        if (isPremiumUser(this)) {
            // Premium users do not see the remove-ads menu item.
            viewBinding.topAppBar.menu.findItem(R.id.remove_ads).isVisible = false
        }

        viewBinding.topAppBar.setOnMenuItemClickListener(ActivityListener(this, 3))

        // StartupTask runs on lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(block = StartupTask(this, null))
    }

    /**
     * Closes the billing connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The billing connection opened in onCreate is ended here.
        billingClient?.client?.endConnection()
    }

    // --- Parentheses & bracket helpers ---

    /**
     * Inserts a smart parenthesis: closes one when brackets before the cursor are unbalanced,
     * otherwise opens a new one.
     */
    fun insertParenthesis() {
        // After a shown result, a bracket starts a new expression.
        if (calculatorViewModel.isResultShown) {
            etInput.setText("")
            expressionBuilder.clear()
            cursorPosition = INITIAL_VALUE
        }

        // Only text before the caret is checked, so brackets after it have no effect on the
        // choice.
        val input = etInput.text.toString().substring(0, cursorPosition)
        if (input.isNotEmpty()) {
            // When the text before the caret is empty, an opening bracket is always inserted.
            val endChar = input.last()
            // Never close right after "(" or after an operator.
            val shouldClose = endChar.toString() != "(" &&
                    !operators.contains(endChar.toString())

            if (shouldClose) {
                // Brackets are matched left to right. "(2+3" leaves one "(" on the stack, so ")"
                // is added to give "(2+3)". With "(2)" the stack ends empty, so a new "(" is
                // added.
                val stack = Stack<Char>()
                var valid = true
                for (c in input) {
                    when (c) {
                        '(' -> stack.push(c)
                        ')' -> if (stack.isNotEmpty()) stack.pop() else {
                            valid = false; break
                        }
                    }
                }
                // The stack is checked only if no stray ")" was found.
                if (valid) valid = stack.isEmpty()
                if (!valid) {
                    // Brackets are not balanced, so close one
                    insertText(")")
                    calculatorViewModel.isResultShown = false
                    return
                }
            }
        }
        // Reached for an empty prefix, after "(" or an operator, or when the brackets before the
        // caret balance.
        insertText("(")
        calculatorViewModel.isResultShown = false
    }

    /**
     * Removes the character immediately before the cursor while keeping the expression valid.
     */
    fun deleteLastCharacter() {
        // Nothing is deleted from an empty field.
        if (etInput.text.isEmpty()) return

        // The live selection is used here, while the "." and plain-delete branches below use the
        // cursorPosition snapshot.
        val textBeforeCursor = etInput.text?.subSequence(0, etInput.selectionStart)?.toString()
        val textAfterCursor =
            etInput.text.let { it.subSequence(etInput.selectionStart, it.length) }.toString()
        // lastChar stays null when the caret is at the start, so nothing before it is deleted.
        val lastChar =
            if (etInput.text.isNotEmpty() && !textBeforeCursor.isNullOrEmpty()) getLastChar(
                textBeforeCursor
            ) else null

        // A char before the caret that isInvalidChar flags blocks deletion and shows a toast.
        if (lastChar != null && isInvalidChar(lastChar)) {
            Toast.makeText(this, getString(R.string.invalid_expression), Toast.LENGTH_SHORT).show()
        } else {
            // remainingText starts equal to textBeforeCursor, so lastCharAgain is the same char
            // that passed the check above.
            var remainingText = textBeforeCursor.orEmpty()
            val lastCharAgain =
                if (remainingText.isNotEmpty()) getLastChar(remainingText) else null

            // Since that char already passed isInvalidChar, this branch runs when it is "(": the
            // "(" is removed, then preceding chars are removed while the new last char satisfies
            // isInvalidChar.
            if (lastCharAgain != null && isInvalidChar(lastCharAgain) || lastCharAgain != null && lastCharAgain == '(') {
                do {
                    remainingText = remainingText.dropLast(1)
                } while (!(remainingText.isEmpty() || !isInvalidChar(remainingText.last())))

                // Text after the caret is kept, and the caret lands where the removed run began.
                etInput.setText(remainingText + textAfterCursor)
                etInput.setSelection(remainingText.length)
            } else if (cursorPosition != INITIAL_VALUE) {
                // Deleting a "." regroups the whole number, since grouping may differ once it is
                // no longer a fraction.
                val substring = etInput.text.toString().substring(0, cursorPosition)
                if (substring.last() == '.') {
                    val textBeforeDot = substring
                    val textAfterCursor =
                        etInput.text.toString().substring(cursorPosition)
                    val finalString = etInput.text.toString()
                        .substring(INITIAL_VALUE, cursorPosition - 1)
                        .plus(textAfterCursor)
                    // Length of the regrouped text up to and including the dot, used to place the
                    // caret after regrouping.
                    val beforeStringLength = formatNumbers(
                        NumberFormatter.stripGrouping(textBeforeDot)
                    ).length
                    etInput.setText(
                        formatNumbers(
                            NumberFormatter.stripGrouping(finalString)
                        )
                    )
                    // This local value shadows the field; the field keeps its snapshot. The caret
                    // goes one char before the old dot position, or stays at beforeStringLength
                    // when the regrouped text has ',' at beforeStringLength - 1.
                    val cursorPosition =
                        if (beforeStringLength != etInput.length() + 1) {
                            val regroupedChars = etInput.text.toString().toCharArray()
                            if (regroupedChars[beforeStringLength - 1] == ',') beforeStringLength else beforeStringLength - 1
                        } else {
                            beforeStringLength - 1
                        }
                    etInput.setSelection(cursorPosition)
                    return
                }
                // cursorPosition is already known to be non-zero here, so only an empty length
                // snapshot stops the delete.
                if (cursorPosition == INITIAL_VALUE || inputLength == INITIAL_VALUE) {
                    return
                }
                // The char before the caret is removed from the snapshot, which is then written
                // back.
                expressionBuilder.replace(
                    cursorPosition - 1, cursorPosition,
                    ""
                )
                etInput.setText(expressionBuilder)
                val editContentsBeforeAdjustments = etInput.text.toString()
                etInput.setSelection(cursorPosition - 1)
                // The text is regrouped after deletion, because removing a digit can move the
                // separators.
                val editContentsAfterAdjustments = removeSeparators(editContentsBeforeAdjustments)
                val regroupedText = addSeparators(
                    editContentsAfterAdjustments,
                    strict = false
                )
                // Change in length from regrouping, minus the deleted char. When regrouping leaves
                // the length as it was, spaceCount is -1 and the caret goes to cursorPosition - 1,
                // where the deleted char stood.
                val spaceCount =
                    regroupedText.length - editContentsBeforeAdjustments.length - 1
                etInput.setText(regroupedText)
                // The caret is clamped so it never goes below 0.
                val shouldCursorPosition =
                    if (cursorPosition + spaceCount >= INITIAL_VALUE) cursorPosition + spaceCount else INITIAL_VALUE
                etInput.setSelection(shouldCursorPosition)
            }
        }
    }

    /**
     * Clears the stored premium flag.
     */
    override fun resetPremiumFlag() {
        // Writes false under the key "is_permium", spelled as it stands, in the default shared
        // preferences.
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences.edit().putBoolean("is_permium", false).apply()
    }

    // --- Input helpers ---

    /**
     * Adds a decimal point using the rules that keep the current number readable and valid.
     */
    fun insertDecimalPoint() {
        // Check if reset is needed (if last operation is "=")
        if (calculatorViewModel.isResultShown) {
            // After a shown result, a dot starts a new number.
            etInput.setText("")
            expressionBuilder.clear()
            cursorPosition = INITIAL_VALUE
        }

        // The term around the caret decides whether a dot is allowed, so a number never gets two
        // dots.
        val input = etInput.text.toString()
        // At the end of the text the term is the last piece after splitting on operators and
        // function names. "12+3.4" splits into "12" and "3.4", so no dot is added; "12+3" ends in
        // "3", so one is.
        val currentTerm: String = // get current term from screen
            if (cursorPosition == etInput.text.length) {
                // If the cursor is at the end, take the last written term
                val tokens = input.split(
                    "+", "−", "×", "÷", "e", "ln(", "lg(",
                    "cos⁻¹", "sin⁻¹", "tan⁻¹",
                    "cos(", "tan(", "sin(", "√", "∛", "!", "rad(", "abs("
                )
                // split always returns at least one element, so the last index is valid even for
                // empty input.
                tokens[tokens.size - 1]
            } else {
                // Otherwise, take the term around the cursor position
                var right = -1

                // Find the nearest operator to the right (end index is just past it)
                var index = cursorPosition
                // Scans right for the first single-char token at or after the caret; right ends
                // one past it, or at the text length if none is found.
                while (index < input.length) {
                    Log.d("Testing", index.toString() + input[index].toString())
                    // right is set before the token check, so the term includes the token that
                    // ends it.
                    right = index + 1
                    if (functionTokens.contains(input[index].toString())) {
                        break
                    }
                    index = right
                }
                Log.d("Testing", "**********************************")
                // Find the nearest operator to the left, or the start of the text
                var left = cursorPosition - 1
                // lastChecked holds the last non-token index seen, which is the start of the text
                // when no token lies to the left.
                var lastChecked = -1
                while (true) {
                    // When the scan runs off the start, left falls back to lastChecked; with the
                    // caret at 0 that is -1, and the clamp below raises it to 0.
                    if (-1 >= left) {
                        left = lastChecked
                        break
                    }
                    Log.d("Testing", left.toString() + input[left].toString())
                    if (functionTokens.contains(input[left].toString())) {
                        break
                    }
                    lastChecked = left
                    left--
                }
                // Example: "1+23×4" with the caret at 3 gives right 5 (past "×") and left 1 (the
                // "+"), so the term is "+23×", which has no dot.
                if (left < 0) left = 0

                // The term may include the tokens at both ends; only whether it contains "."
                // matters.
                val term = input.substring(left, right)
                Log.d("Testing", term)

                term
            }

        // If the current term doesn't contain a decimal point, add one
        if (!currentTerm.contains('.')) {
            // When the previous char is a function letter, neither case matches, so no dot is
            // added but the flag is still cleared.
            when {
                // If cursor is at the beginning
                cursorPosition == INITIAL_VALUE -> {
                    // With the caret at the start, a leading "0." goes in instead of a bare dot.
                    val completeText = etInput.text.toString()
                    val textBeforeCursor = completeText.substring(0, cursorPosition)
                    val textAfterCursor = completeText.substring(cursorPosition)

                    // Without commas a plain insert is enough.
                    if (!textBeforeCursor.contains(",") && !textAfterCursor.contains(",")) {
                        insertText("0.")
                        etInput.setSelection(cursorPosition + 2)
                    } else {
                        // Commas are stripped from both sides so the number can be regrouped as a
                        // whole after "0." is added.
                        val beforeString = textBeforeCursor.replace(",", "")
                        val afterString = textAfterCursor.replace(",", "")
                        val finalString = String.format("%s%s%s", beforeString, "0.", afterString)
                        etInput.setText(finalString)
                        etInput.setSelection(beforeString.length + 2)
                        // The caret is placed twice, before and after regrouping, at the same
                        // index just past "0.".
                        val regroupedText =
                            addSeparators(
                                removeSeparators(finalString),
                                strict = false
                            )
                        etInput.setText(regroupedText)
                        etInput.setSelection(beforeString.length + 2)
                    }
                }

                // If the previous character is not part of a function name, insert the dot and reformat both sides.
                !functionLetters.contains(expressionBuilder[cursorPosition - 1]) -> {
                    // Only its single-char entries can match below, since the loop compares one
                    // char at a time.
                    val boundaryTokens = listOf(
                        "+", "−", "×", "²", "÷", "e", "ln(", "lg(",
                        "cos⁻¹", "sin⁻¹", "tan⁻¹", "cos(", "tan(", "sin(", "√",
                        "∛", "!", "rad(", "abs("
                    )
                    // The text before the caret is regrouped without commas, and the dot is
                    // appended after it.
                    val fullText = etInput.text.toString()
                    val rawBefore = fullText.substring(0, cursorPosition) // jo cursor se pehle hai
                    val beforeText = formatNumbers(rawBefore.replace(",", ""))
                    val rawAfter = fullText.substring(cursorPosition) // cursor ke baad
                    // breakPointer ends one past the last boundary char in rawAfter; it stays 0
                    // when there is none.
                    var breakPointer = 0
                    var innerPointer = 0

                    // Find the last operator/function boundary inside rawAfter
                    for (ch in rawAfter.toCharArray()) {
                        innerPointer++
                        if (boundaryTokens.contains(ch.toString())) {
                            breakPointer = innerPointer
                        }
                    }

                    // Example: rawAfter "3+45" has "+" as its 2nd char, so breakPointer is 2,
                    // tempStr is "3+" and nextStr is "45".
                    val tempStr = rawAfter.substring(0, breakPointer)
                    val beforeDotStr = tempStr.replace(",", "")

                    // The part after the last boundary has its commas stripped, and is regrouped
                    // only when a boundary was found.
                    val nextStr = rawAfter.substring(breakPointer)
                    var afterDotStr = nextStr.replace(",", "")
                    if (breakPointer != 0) {
                        afterDotStr = formatNumbers(afterDotStr)
                    }
                    // The dot goes right after the regrouped prefix, and the caret is placed just
                    // past it.
                    val resultText = "$beforeText.$beforeDotStr$afterDotStr"
                    etInput.setText(resultText)
                    etInput.setSelection(beforeText.length + 1)
                }
            }
        }

        // Reset the "=" flag after operation
        calculatorViewModel.isResultShown = false
    }

    /**
     * Inserts e, π, roots, ln, log, powers, factorial and percent, adding an implicit
     * multiplication where the previous character needs one.
     */
    fun handleFunctionButton(button: Button) {
        // The button label decides the token. Which rule applies depends on the char before the
        // caret: start of field, operator or "(", postfix char, or digit. Nothing is inserted
        // after a function letter.
        val output = button.text.toString()
        // At the start, x², "^" and "!" are ignored because they need a value before them.
        if (cursorPosition == INITIAL_VALUE) {
            when (output) {
                "ln" -> {
                    if (calculatorViewModel.isResultShown) {
                        etInput.setText("")
                        expressionBuilder.clear()
                        cursorPosition = INITIAL_VALUE
                    }
                    insertText("ln(")
                    etInput.setSelection(cursorPosition + 3)
                    calculatorViewModel.functionCount++
                }

                "log" -> {
                    if (calculatorViewModel.isResultShown) {
                        etInput.setText("")
                        expressionBuilder.clear()
                        cursorPosition = INITIAL_VALUE
                    }
                    insertText("log(")
                    etInput.setSelection(cursorPosition + 4)
                    calculatorViewModel.functionCount++
                }

                "x²", "^", "!" -> Unit

                "e", "π", "√", "∛" -> {
                    if (calculatorViewModel.isResultShown) {
                        etInput.setText("")
                        expressionBuilder.clear()
                        cursorPosition = INITIAL_VALUE
                    }
                    insertText(output)
                }

                else -> insertText(output)
            }
        } else if (!matchesCharAt(cursorPosition, -1, expressionBuilder, digitChars)) {
            // Inside a function name nothing is inserted.
            if (!matchesCharAt(cursorPosition, -1, expressionBuilder, functionLetters)) {
                // This branch is the one after an operator or "(": no "×" is ever needed here.
                if (!matchesCharAt(cursorPosition, -1, expressionBuilder, postfixChars)) {
                    when (output) {
                        "ln" -> {
                            if (calculatorViewModel.isResultShown) {
                                etInput.setText("")
                                expressionBuilder.clear()
                                cursorPosition = INITIAL_VALUE
                            }
                            insertText("ln(")
                            etInput.setSelection(cursorPosition + 3)
                            calculatorViewModel.functionCount++
                        }

                        "log" -> {
                            if (calculatorViewModel.isResultShown) {
                                etInput.setText("")
                                expressionBuilder.clear()
                                cursorPosition = INITIAL_VALUE
                            }
                            insertText("log(")
                            etInput.setSelection(cursorPosition + 4)
                            calculatorViewModel.functionCount++
                        }

                        "e", "π", "∛", "√" -> {
                            if (calculatorViewModel.isResultShown) {
                                etInput.setText("")
                                expressionBuilder.clear()
                                cursorPosition = INITIAL_VALUE
                            }
                            insertText(output)
                        }

                        "x²" -> if (!matchesCharAt(cursorPosition, -1, expressionBuilder, operatorChars)) {
                            // "^(2)" is 4 chars, so the caret moves past the closing bracket.
                            insertText("^(2)")
                            etInput.setSelection(cursorPosition + 4)
                        }

                        "^", "!" -> if (!matchesCharAt(cursorPosition, -1, expressionBuilder, operatorChars)) {
                            // "^" and "!" are refused right after operator chars.
                            insertText(output)
                        }

                        else -> insertText(output)
                    }
                } else {
                    // After a postfix char (e, π, ")", "!" or "%") functions and constants get an
                    // implicit "×".
                    when (output) {
                        "ln" -> {
                            if (calculatorViewModel.isResultShown) {
                                etInput.setText("")
                                expressionBuilder.clear()
                                cursorPosition = INITIAL_VALUE
                            }
                            // When a shown result was just cleared, cursorPosition is 0 and no "×"
                            // is added, so the new expression starts with "ln(".
                            if (cursorPosition != INITIAL_VALUE) {
                                insertText("×ln(")
                                etInput.setSelection(cursorPosition + 4)
                                calculatorViewModel.functionCount++
                            } else {
                                // Label "ln" gives "ln(" here, 3 chars.
                                insertText("$output(")
                                etInput.setSelection(cursorPosition + 3)
                            }
                        }

                        "log" -> {
                            if (calculatorViewModel.isResultShown) {
                                etInput.setText("")
                                expressionBuilder.clear()
                                cursorPosition = INITIAL_VALUE
                            }
                            if (cursorPosition != INITIAL_VALUE) {
                                insertText("×log(")
                                etInput.setSelection(cursorPosition + 5)
                                calculatorViewModel.functionCount++
                            } else {
                                insertText("$output(")
                                etInput.setSelection(cursorPosition + 4)
                            }
                        }

                        "e", "π", "∛", "√" -> {
                            if (calculatorViewModel.isResultShown) {
                                etInput.setText("")
                                expressionBuilder.clear()
                                cursorPosition = INITIAL_VALUE
                            }
                            // "π" followed by e gives "π×e", and the caret moves 2 chars.
                            if (cursorPosition != INITIAL_VALUE) {
                                insertText("×$output")
                                etInput.setSelection(cursorPosition + 2)
                            } else {
                                insertText(output)
                            }
                        }

                        "x²" -> {
                            // x² after a postfix char appends "^(2)" directly, e.g. ")" becomes
                            // ")^(2)".
                            insertText("^(2)")
                            etInput.setSelection(cursorPosition + 4)
                        }

                        else -> if (matchesCharAt(cursorPosition, -1, expressionBuilder, constantChars) && (output == "%" || output == "!")) {
                            // Only "%" or "!" after e, ")" or π gets through; "^", and any of
                            // these after "!" or "%", are ignored.
                            insertText(output)
                        }
                    }
                }
            }
        } else {
            // After a digit, postfix operators go in directly, and functions or constants get "×":
            // "2" then ln gives "2×ln(".
            when (output) {
                "!", "%", "^" -> insertText(output)

                "ln" -> {
                    if (calculatorViewModel.isResultShown) {
                        etInput.setText("")
                        expressionBuilder.clear()
                        cursorPosition = INITIAL_VALUE
                    }
                    // A shown result like "5" is cleared first, so ln then starts a new "ln(" with
                    // no "×".
                    if (cursorPosition == INITIAL_VALUE) {
                        insertText("$output(")
                        etInput.setSelection(cursorPosition + 3)
                    } else {
                        insertText("×ln(")
                        etInput.setSelection(cursorPosition + 4)
                        calculatorViewModel.functionCount++
                    }
                }

                "x²" -> {
                    insertText("^(2)")
                    etInput.setSelection(cursorPosition + 4)
                }

                "log" -> {
                    if (calculatorViewModel.isResultShown) {
                        etInput.setText("")
                        expressionBuilder.clear()
                        cursorPosition = INITIAL_VALUE
                    }
                    if (cursorPosition == INITIAL_VALUE) {
                        insertText("$output(")
                        etInput.setSelection(cursorPosition + 4)
                    } else {
                        insertText("×log(")
                        etInput.setSelection(cursorPosition + 5)
                        calculatorViewModel.functionCount++
                    }
                }

                "e", "π", "√", "∛" -> {
                    if (calculatorViewModel.isResultShown) {
                        etInput.setText("")
                        expressionBuilder.clear()
                        cursorPosition = INITIAL_VALUE
                    }
                    // "2" then π gives "2×π".
                    if (cursorPosition != INITIAL_VALUE) {
                        insertText("×$output")
                        etInput.setSelection(cursorPosition + 2)
                    } else {
                        insertText(output)
                    }
                }
            }
        }
        // Every press ends the "result shown" state, including ones that inserted nothing.
        calculatorViewModel.isResultShown = false
    }

    /**
     * Shows a result without trailing zero decimals.
     */
    fun showTrimmedResult(rawResult: String) {
        // Only these exact zero runs are removed: "3.000" becomes "3", while "2.50" stays as it
        // is.
        var result = rawResult

        // Longer suffixes come first; ".00000" also ends with ".0", so reversing the order would
        // leave "3.0000" behind.
        when {
            result.endsWith(".00000") -> {
                result = result.substring(0, result.length - 6)
            }

            result.endsWith(".0000") -> {
                result = result.substring(0, result.length - 5)
            }

            result.endsWith(".000") -> {
                result = result.substring(0, result.length - 4)
            }

            result.endsWith(".00") -> {
                result = result.substring(0, result.length - 3)
            }

            result.endsWith(".0") -> {
                result = result.substring(0, result.length - 2)
            }
        }
        // The trimmed text replaces whatever the output view showed.
        getOutputView().text = result
    }

    /**
     * Formats every number inside the expression, leaving operators and function names as they are.
     */
    fun formatNumbers(expression: String): String {
        // Holds one formatted string for each raw piece, in the same order as numbers.
        val formattedNumbers = ArrayList<String>()
        // ASCII "-" and "−" are both listed, so either minus splits numbers.
        val separators = arrayOf(
            "+", "−", "²", "×", "÷", "e", "s", "n⁻¹", "t", "a", "n",
            "s⁻¹", "c", "l", "o", "√", "!", "^", "^(2)", "∛", "(", ")", "%", "-"
        )
        var formatted = expression
        // Empty pieces from adjacent separators, such as "+(", are dropped before formatting.
        val numbers = expression.split(*separators).filter { it != "" }
        for (number in numbers) {
            if (number.isNotEmpty()) {
                formattedNumbers.add(NumberFormatter.formatNumber(number))
            }
        }
        // Each raw number is swapped for its formatted form wherever it stands whole, not where it
        // is part of a longer number.
        formattedNumbers.forEachIndexed { index, _ ->
            formatted = formatted.replace(Regex("(?<![0-9.,])" + Regex.escape(numbers[index]) + "(?![0-9.,])")) { formattedNumbers[index] }
        }
        // For "1234+5" the pieces "1234" and "5" are each formatted and put back, while the "+"
        // stays.
        return formatted
    }

    /**
     * Recursively inserts "×" where a value is directly followed by another value or function,
     * starting at the given index.
     */
    fun addImplicitMultiplication(expression: String, index: Int): String {
        // Each call looks at one index and then recurses to the next, so the call depth grows with
        // the expression length.
        var result = expression
        // An empty expression returns at once, before chars[index] is read.
        if (expression.isEmpty()) {
            return expression
        }
        val chars = expression.toCharArray()
        // Chars that can start a value or function; one of these after a non-separator needs a "×"
        // before it.
        val valueStarts = listOf('(', 'e', 'π', '∛', '√', 's', 'i', 'n', 'c', 'o', 't', 'a', 'l')
        // Chars that can end a value; one of these followed by a non-separator needs a "×" after
        // it.
        val valueEnds = listOf(')', 'e', 'π')
        // Chars after which no "×" is added, mostly operators, "(" and function letters.
        val separators = listOf(
            '+', '-', '×', '−', '÷', '(', '^', '¹', '√', 'a',
            'b', 'c', 'o', 't', 's', 'l', 'n', 'g', 'i', 'r', 'd', 'W', 'F', 'm', ' '
        )
        // A value that ends the token (")", e, π) followed by anything that is not a separator
        // or a postfix char gets a "×". For example, "2)3" becomes "2)×3" and "π2" becomes "π×2".
        if (index != chars.size - 1 && valueEnds.contains(chars[index])) {
            // After the "×" is inserted, scanning goes on from the "×" in the longer string.
            val nextIndex = index + 1
            if (!separators.contains(chars[nextIndex]) && !postfixChars.contains(chars[nextIndex])) {
                result = addImplicitMultiplication(
                    expression.substring(0, nextIndex) + "×" + expression.substring(nextIndex),
                    nextIndex
                )
            }
        }
        // "2π": at index 1, π starts a value and "2" is not a separator, so "2×π" is built and
        // scanning goes on at index 2.
        if (index > 0 && valueStarts.contains(chars[index]) && !separators.contains(chars[index - 1])) {
            result = addImplicitMultiplication(
                result.substring(0, index) + "×" + result.substring(index),
                index + 1
            )
        }
        // Recursion stops at the last index of the char array taken at entry. Any doubled "××"
        // from overlapping inserts is collapsed into one.
        return (if (index < chars.size - 1) addImplicitMultiplication(result, index + 1) else result)
            .replace("××", "×")
    }

    /**
     * Inserts text at the cursor and reformats the number grouping, unless the character
     * before the cursor does not allow more input.
     */
    fun insertText(value: String) {
        // An empty field skips the check, since it has no last char.
        if (etInput.text.isNotEmpty()) {
            var textBeforeCursor = etInput.text.subSequence(0, etInput.selectionStart).toString()
            // With the caret at 0, the last char of the whole text is checked instead.
            if (textBeforeCursor.isEmpty()) {
                textBeforeCursor = etInput.text.toString()
            }
            // When isInvalidChar flags that char, no input is accepted there and a toast is shown.
            if (isInvalidChar(getLastChar(textBeforeCursor))) {
                Toast.makeText(this, getString(R.string.invalid_expression), Toast.LENGTH_SHORT).show()
                return
            }
        }
        val currentText = etInput.text.toString()
        // The value is spliced in at the cursorPosition snapshot, not at the live selection.
        val newText = String.format(
            "%s%s%s",
            currentText.substring(0, cursorPosition),
            value,
            currentText.substring(cursorPosition)
        )
        etInput.setText(newText)
        // The first caret placement ignores regrouping; it is replaced below.
        etInput.setSelection(value.length + cursorPosition)
        // The text is regrouped after the splice, so inserted digits join the number's grouping.
        val formattedText = addSeparators(removeSeparators(newText), strict = false)
        // The offset is the growth from regrouping plus 1, or plus 2 for "00". If regrouping adds
        // one separator, the caret moves 2. Multi-char values such as "ln(" still get +1, so
        // callers set the caret again afterwards.
        val cursorOffset = if (value == "00") {
            formattedText.length - newText.length + 2
        } else {
            formattedText.length - newText.length + 1
        }
        etInput.setText(formattedText)
        // Based on the snapshot, so the final caret is independent of the earlier setSelection.
        etInput.setSelection(cursorPosition + cursorOffset)
    }

    /**
     * Applies values returned from another screen: clears the fields or restores a result or expression.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Three optional extras are applied in order; when both "result" and "expression" are
        // present, "expression" is written last and wins.
        super.onActivityResult(requestCode, resultCode, data)

        // The null checks make a missing intent or bundle count as "not cleared".
        val historyCleared =
            data != null && data.extras != null && data.extras!!.getBoolean("history_is_clear")
        if (historyCleared) {
            etInput.setText("")
            viewBinding.outputValue.text = ""
        }

        // A missing or empty "result" leaves the field untouched.
        val result = data?.extras?.getString("result") ?: ""
        if (result.isNotEmpty()) {
            etInput.setText(result)
            etInput.setSelection(result.length)
        }

        // The caret goes to the end of the restored expression.
        val expression = data?.extras?.getString("expression") ?: ""
        if (expression.isNotEmpty()) {
            etInput.setText(expression)
            etInput.setSelection(expression.length)
        }
    }

    /**
     * Restores focus to the expression field whenever the calculator screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Focus brings back the caret, since configureInputField keeps the soft keyboard from
        // showing.
        viewBinding.etInputValue.requestFocus()
    }

    fun getInputText(): String {
        // Surrounding whitespace is trimmed.
        return etInput.text.toString().trim()
    }

    fun getOutputView(): TextView {
        // The result display; showTrimmedResult and setExpressionText write here.
        return viewBinding.outputValue
    }

    fun configureInputField() {
        // The keypad replaces the system keyboard, while focus keeps the caret visible for
        // editing.
        etInput.showSoftInputOnFocus = false
        etInput.isPressed = true
        etInput.isSelected = true
        etInput.requestFocus()
    }

    /**
     * Throws on an empty string; every caller checks for emptiness first.
     */
    fun getLastChar(string: String): Char = string[string.length - 1]

    companion object {
        /**
         * Caret index 0; the code compares cursorPosition and inputLength with it to detect the
         * start of the field and an empty field.
         */
        const val INITIAL_VALUE = 0

        /**
         * Saves an expression and its result to the history.
         */
        @JvmStatic
        fun insertHistory(activity: CalculationActivity, inputValue: String, result: String) {
            // The entry is stamped with the current time in milliseconds.
            val historyEntityModel =
                HistoryEntity(inputValue, result, System.currentTimeMillis())
            val historyViewModel = activity.historyViewModel
            // The insert runs on Dispatchers.IO in the view model's scope, so it keeps running
            // after this activity is gone.
            historyViewModel.viewModelScope.launch(
                Dispatchers.IO,
                block = InsertHistoryTask(historyViewModel, historyEntityModel, null)
            )
        }

        /**
         * Replaces the calculator text and clears the result.
         */
        @JvmStatic
        fun setExpressionText(activity: CalculationActivity, result: String?) {
            // Replacing the text fires inputWatcher, and the output view is then cleared.
            activity.etInput.setText(result)
            activity.getOutputView().text = ""
            // With this flag set, the next digit or function starts a new expression instead of
            // extending this one.
            activity.calculatorViewModel.isResultShown = true
        }

        /**
         * Opens a URL with a Chrome Custom Tab if available, otherwise falls back to a plain toast message.
         */
        @JvmOverloads
        @JvmStatic
        fun openCustomTab(
            activity: CalculationActivity,
            context: Context,
            uri: String?,
            customTabColor: Int = Color.BLACK
        ) {
            // The custom tab options are added as raw intent extra keys on a plain ACTION_VIEW
            // intent.
            val intent = Intent(Intent.ACTION_VIEW)
            val adjustedTabColor = customTabColor or -16777216
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            // A new intent never carries the session extra, so a null session binder is always
            // added.
            if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                val extras = Bundle()
                extras.putBinder("android.support.customtabs.extra.SESSION", null)
                intent.putExtras(extras)
            }
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
            val toolbarExtra = Bundle()
            toolbarExtra.putInt(
                "android.support.customtabs.extra.TOOLBAR_COLOR",
                adjustedTabColor
            )
            intent.putExtras(toolbarExtra)
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
            // uri is passed to Uri.parse unchecked.
            intent.data = Uri.parse(uri)
            // Only activities that can handle the intent are queried.
            val resInfoList: MutableList<ResolveInfo> =
                context.packageManager.queryIntentActivities(intent, 0)
            // When no activity can handle the intent, a toast is shown instead of starting one.
            if (resInfoList.isEmpty()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.chrome_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                ContextCompat.startActivity(context, intent, null)
            }
        }
    }
}
