package extensions

import android.content.Context
import utils.NumberFormatter
import utils.PreferenceStore

/**
 * Matches the whole string, with a hyphen for minus and E followed by + or -, as format writes;
 * "1." also counts.
 */
private val numberPattern = Regex("""-?\d+(\.\d*)?(E[+-]?\d+)?""")
private val exponentEnd = Regex("E[+\\-−]?$")

/** Letters and marks that only stand inside function names such as "sin⁻¹(" or "log(". */
private const val FUNCTION_NAME_CHARS = "sincotalg⁻¹"

/**
 * Groups the integer digits of every number in [text] with ","; fraction and exponent digits stay
 * as they are. When [strict], only a text that is one number is grouped.
 */
fun addSeparators(text: String, strict: Boolean): String {
    // In strict mode any expression is left as typed.
    if (strict && !isNumeric(text)) return text
    return Regex("""\d+""").replace(text) { match ->
        val before = text.substring(0, match.range.first)
        // Digits after a dot are a fraction and after E an exponent: "1234.5678E+1234" becomes
        // "1,234.5678E+1234".
        if (before.endsWith('.') || exponentEnd.containsMatchIn(before)) match.value
        else NumberFormatter.formatNumber(match.value)
    }
}

fun removeSeparators(text: String): String = NumberFormatter.stripGrouping(text)

/** A plain or E-notation number, such as "-12.5" or "4.02E+9130". */
fun isNumeric(text: String): Boolean = numberPattern.matches(text)

/**
 * Only the char itself is checked, so a lone 'a', 'l' or 'g' is true too.
 */
fun isInvalidChar(c: Char): Boolean = c in FUNCTION_NAME_CHARS

fun isPremiumUser(context: Context): Boolean =
    PreferenceStore.getInstance(context).sharedPreferences.getBoolean("is_permium", false)
