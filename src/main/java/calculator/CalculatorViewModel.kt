package calculator

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.cysalin.rpp.R
import expression.ExpressionEvaluator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import utils.PreferenceStore

/** State of the calculator screen and the evaluation of its expression. */
class CalculatorViewModel(application: Application) : AndroidViewModel(application) {
    var isResultShown = false
    var functionCount = 0
    private var angleMode = ANGLE_DEG

    /** The result of the current expression; empty while there is none. */
    val result = MutableLiveData("")

    /** -1 while the expression has no error, else the id of the message to show. */
    val errorMessageId = MutableLiveData(-1)
    /**
     * Resolved once when the view model is created.
     */
    val errorColor = ContextCompat.getColor(application, R.color.error)

    /** The running evaluation, if any. */
    var job: Job? = null
        private set

    val isRadians: Boolean
        get() = angleMode == ANGLE_RAD

    /** [mode] is [ANGLE_DEG] or [ANGLE_RAD]. */
    fun setAngleMode(mode: Int) {
        angleMode = mode
    }

    fun getPreferences(): PreferenceStore = PreferenceStore.getInstance(getApplication())

    /**
     * Clears the result and evaluates [expression] off the main thread, replacing any evaluation
     * still running. An empty expression only clears.
     */
    fun evaluate(expression: String) {
        // Cancelling first keeps a slower earlier run from overwriting this one's result.
        job?.cancel()
        errorMessageId.value = -1
        result.value = ""
        if (expression.isEmpty()) return
        // Read once here, so changing the angle mode mid-run does not affect this run.
        val degrees = angleMode == ANGLE_DEG
        job = viewModelScope.launch(Dispatchers.Default) {
            val value = try {
                // ensureActive throws a CancellationException, which is not caught here, so a
                // cancelled run posts nothing.
                ExpressionEvaluator(degrees) { ensureActive() }.evaluate(expression)
            } catch (e: ArithmeticException) {
                null
            }
            withContext(Dispatchers.Main) {
                // A run cancelled while switching to Main posts nothing, so only the latest
                // expression's result shows.
                ensureActive()
                // An ArithmeticException leaves value null: the invalid message with an empty
                // result.
                errorMessageId.value = if (value == null) R.string.invalid else -1
                result.value = value ?: ""
            }
        }
    }

    /** Stops the running evaluation; the result stays empty. */
    fun cancelCalculation() {
        job?.cancel()
    }

    companion object {
        const val ANGLE_DEG = 1
        const val ANGLE_RAD = 2
    }
}
