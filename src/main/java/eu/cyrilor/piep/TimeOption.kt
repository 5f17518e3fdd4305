package eu.cyrilor.piep

/**
 * Pairs display text with a millisecond value.
 */
data class TimeOption(val label: String, val millis: Long)

/** Whole minutes, or null for the ad hoc option (negative millis). */
val TimeOption.minutes: Long? get() = if (millis < 0) null else millis / 60_000
