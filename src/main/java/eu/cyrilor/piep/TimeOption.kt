package eu.cyrilor.piep

/**
 * Pairs display text with a millisecond value.
 */
data class TimeOption(val label: String, val millis: Long)
