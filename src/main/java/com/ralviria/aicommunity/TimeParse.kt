package com.ralviria.aicommunity

/**
 * Bundles a nullable timestamp, a date-only flag and the remaining text as one value.
 */
data class TimeParse(val at: Long?, val dateOnly: Boolean, val rest: String)
