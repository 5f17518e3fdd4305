/*
 * Snapshot of one recording: session id, end time and running flag.
 */
package eu.cyrilor.piep

data class RecordingStatus(
    val sessionId: String,
    val endTimeMillis: Long,
    val isRunning: Boolean
)
