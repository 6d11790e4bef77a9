/*
 * ExpressionEvaluator is a recursive-descent parser that computes as it reads. Each parse method
 * handles one precedence level and calls the next tighter one: sums, products, unary signs and
 * roots, powers, postfix ! and %, then numbers, constants, brackets and functions. All methods
 * share text and the read position pos, which evaluate resets, so one instance can evaluate
 * several expressions in turn but not two at once. Arithmetic keeps 34 digits; only format rounds
 * to 15.
 */
package expression

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

/**
 * Evaluates the keypad's expressions: + − × ÷, ^, √ and ∛, postfix ! and %, e, π, brackets,
 * sin cos tan and their inverses in degrees or radians, ln, log (base 10) and E-notation numbers.
 * Brackets still open at the end count as closed. A result that cannot be computed (bad syntax,
 * division by zero, a domain error) throws an ArithmeticException. [onStep] is called during long
 * work (big factorials), so that the caller can cancel it there.
 */
class ExpressionEvaluator(private val degrees: Boolean, private val onStep: () -> Unit = {}) {
    private var text = ""
    private var pos = 0

    // Order matters: startsWith would match "sin" inside "sin⁻¹(" and then fail at "⁻¹", so each
    // inverse comes first.
    private val functions: List<Pair<String, (BigDecimal) -> BigDecimal>> = listOf(
        "sin⁻¹" to { x -> angleOut(Math.asin(x.toDouble())) },
        "cos⁻¹" to { x -> angleOut(Math.acos(x.toDouble())) },
        "tan⁻¹" to { x -> angleOut(Math.atan(x.toDouble())) },
        "sin" to { x -> trig(Math.sin(angleIn(x))) },
        "cos" to { x -> trig(Math.cos(angleIn(x))) },
        "tan" to { x -> trig(Math.tan(angleIn(x))) },
        "ln" to { x -> fromDouble(Math.log(x.toDouble())) },
        "log" to { x -> fromDouble(Math.log10(x.toDouble())) },
    )

    /** The value of [expression], rounded to 15 significant digits, plain or in E-notation. */
    fun evaluate(expression: String): String {
        text = expression
        pos = 0
        val value = parseSum()
        // Leftover text fails: for "2)" parsing stops after the 2, with pos 1 of length 2.
        if (pos < text.length) fail()
        return format(value)
    }

    private fun parseSum(): BigDecimal {
        var value = parseProduct()
        while (true) {
            value = when {
                eat('+') -> value.add(parseProduct(), MC)
                eat('−') || eat('-') -> value.subtract(parseProduct(), MC)
                else -> return value
            }
        }
    }

    private fun parseProduct(): BigDecimal {
        var value = parseUnary()
        while (true) {
            value = when {
                eat('×') -> value.multiply(parseUnary(), MC)
                // A zero divisor throws ArithmeticException; 1÷3 rounds to 34 digits instead of
                // throwing.
                eat('÷') -> value.divide(parseUnary(), MC)
                else -> return value
            }
        }
    }

    // Signs bind looser than ^: −2^2 negates 2^2 and gives −4.
    private fun parseUnary(): BigDecimal = when {
        eat('−') || eat('-') -> parseUnary().negate()
        eat('+') -> parseUnary()
        eat('√') -> fromDouble(Math.sqrt(parseUnary().toDouble()))
        eat('∛') -> fromDouble(Math.cbrt(parseUnary().toDouble()))
        else -> parsePower()
    }

    private fun parsePower(): BigDecimal {
        val base = parsePostfix()
        if (!eat('^')) return base
        // The exponent goes back up to parseUnary, so ^ groups to the right: 2^3^2 is 2^9 = 512.
        val exponent = parseUnary()
        // Whole exponents, including 2.0 once its zeros are stripped, use exact pow, and the bound
        // is the range BigDecimal.pow accepts. Other exponents go through double: 2^0.5 gives
        // 1.4142135623730951.
        return if (exponent.stripTrailingZeros().scale() <= 0 && exponent.abs() < MAX_INT_EXPONENT) {
            base.pow(exponent.intValueExact(), MC)
        } else {
            fromDouble(Math.pow(base.toDouble(), exponent.toDouble()))
        }
    }

    private fun parsePostfix(): BigDecimal {
        var value = parsePrimary()
        while (true) {
            value = when {
                // Postfix operators repeat: 3!! is 6! = 720, and 50% is 0.5.
                eat('!') -> factorial(value)
                eat('%') -> value.divide(HUNDRED, MC)
                else -> return value
            }
        }
    }

    private fun parsePrimary(): BigDecimal {
        if (eat('(')) return parseBracket()
        if (eat('π')) return PI
        for ((name, function) in functions) {
            if (text.startsWith(name, pos)) {
                pos += name.length
                if (!eat('(')) fail()
                return function(parseBracket())
            }
        }
        if (eat('e')) return E
        return parseNumber()
    }

    private fun parseBracket(): BigDecimal {
        val value = parseSum()
        // A missing ')' at the end is accepted: (2+3 gives 5.
        if (!eat(')') && pos < text.length) fail()
        return value
    }

    private fun parseNumber(): BigDecimal {
        val start = pos
        while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
        if (pos == start) fail()
        if (eat('E')) {
            if (!eat('+') && !eat('−')) eat('-')
            val digits = pos
            while (pos < text.length && text[pos].isDigit()) pos++
            if (pos == digits) fail()
        }
        // ".5" parses as 0.5, while "1.2.3" is read whole and then fails here. A '−' in an
        // exponent becomes '-' so BigDecimal can parse it.
        return text.substring(start, pos).replace('−', '-').toBigDecimalOrNull() ?: fail()
    }

    private fun factorial(value: BigDecimal): BigDecimal {
        // 5.0! is allowed as 5. Beyond Int range, intValueExact throws ArithmeticException, the
        // same error as fail.
        if (value.signum() < 0 || value.stripTrailingZeros().scale() > 0) fail()
        var product = BigInteger.ONE
        for (i in 2..value.intValueExact()) {
            product = product.multiply(BigInteger.valueOf(i.toLong()))
            // onStep runs every 256 factors, where the view model's ensureActive can stop a
            // cancelled job.
            if (i % 256 == 0) onStep()
        }
        return BigDecimal(product)
    }

    private fun angleIn(x: BigDecimal) = if (degrees) Math.toRadians(x.toDouble()) else x.toDouble()

    private fun angleOut(radians: Double) = fromDouble(if (degrees) Math.toDegrees(radians) else radians)

    /** Drops the rounding residue of sin, cos and tan, so that sin(180°) is 0. */
    private fun trig(value: Double) = fromDouble(value).setScale(15, RoundingMode.HALF_EVEN)

    // ln(0) gives −Infinity and log(−1) gives NaN; both fail.
    private fun fromDouble(value: Double): BigDecimal =
        if (value.isNaN() || value.isInfinite()) fail() else BigDecimal.valueOf(value)

    // No blank is skipped, so "2 + 3" fails.
    private fun eat(c: Char): Boolean {
        if (pos < text.length && text[pos] == c) {
            pos++
            return true
        }
        return false
    }

    private fun fail(): Nothing = throw ArithmeticException("Invalid expression at $pos: $text")

    companion object {
        private val MC = MathContext.DECIMAL128
        private val HUNDRED = BigDecimal(100)
        private val MAX_INT_EXPONENT = BigDecimal(999_999_999)
        private val PI = BigDecimal("3.14159265358979323846264338327950")
        private val E = BigDecimal("2.71828182845904523536028747135266")

        fun format(value: BigDecimal): String {
            val rounded = value.round(MathContext(15, RoundingMode.HALF_EVEN)).stripTrailingZeros()
            if (rounded.signum() == 0) return "0"
            // The power of ten of the leading digit: 12345 gives 4, and 0.00123 (precision 3,
            // scale 5) gives 3 − 5 − 1 = −3.
            val exponent = rounded.precision() - rounded.scale() - 1
            if (exponent in -10..14) return rounded.toPlainString()
            val mantissa = rounded.movePointLeft(exponent).toPlainString()
            // 0.000000000015 has exponent −11 and mantissa 1.5, giving 1.5E-11; 1E15 gives 1E+15.
            return mantissa + "E" + (if (exponent > 0) "+" else "") + exponent
        }
    }
}
