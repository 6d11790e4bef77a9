package utils

object NumberFormatter {
    /** Groups the leading integer digits of [number] in threes with ","; the rest stays. */
    fun formatNumber(number: String): String {
        val sign = if (number.startsWith('-')) "-" else ""
        val unsigned = number.substring(sign.length)
        val digits = unsigned.takeWhile { it.isDigit() }
        // Reversed so groups are counted from the units: "1234567.89" gives "1,234,567.89".
        val grouped = digits.reversed().chunked(3).joinToString(",").reversed()
        return sign + grouped + unsigned.substring(digits.length)
    }

    /**
     * Removes every comma, including ones that formatNumber did not add.
     */
    fun stripGrouping(text: String): String = text.replace(",", "")
}
