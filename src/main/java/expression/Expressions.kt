package expression

/** Whether the char at [position] + [offset] of [text] is one of [chars]; false when out of range. */
fun matchesCharAt(position: Int, offset: Int, text: CharSequence, chars: CharArray): Boolean {
    val index = position + offset
    // A negative or past-the-end index gives false instead of throwing.
    return index in text.indices && text[index] in chars
}
