package calculator

import com.cysalin.rpp.CalculationActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Coroutine block for "=": stores the expression with [output] in the history and makes [output]
 * the new expression. [completion] is the continuation slot.
 */
class OutputTask(
    private val activity: CalculationActivity,
    private val output: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The history must take the input before it is replaced; swapping these two lines would
        // store the result as its own expression.
        CalculationActivity.insertHistory(activity, activity.getInputText(), output)
        CalculationActivity.setExpressionText(activity, output)
    }
}

/** "=" with a numeric result commits it the same way. */
typealias NumericOutputTask = OutputTask

/**
 * Coroutine block run once the screen is up: the DEG/RAD key shows the angle mode that the view
 * model kept, which a recreated screen would otherwise show as DEG.
 */
class StartupTask(private val activity: CalculationActivity, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the key's label changes; the angle mode itself is already kept in the view model.
        activity.viewBinding.buttonRad.text = if (activity.calculatorViewModel.isRadians) "RAD" else "DEG"
    }
}
