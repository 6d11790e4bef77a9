package com.cysalin.rpp

/** One committed calculation: the expression, its result and when it was made (epoch millis). */
data class HistoryEntity(val input: String, val result: String, val time: Long)
