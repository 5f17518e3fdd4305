/*
 * Holds the current recording status as an observable StateFlow that starts at null. blockFor
 * opens a time window in which running updates are dropped, while null or stopped updates still
 * pass through.
 */
package eu.cyrilor.piep

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object RecordingState {
    private val _status = MutableStateFlow<RecordingStatus?>(null)
    val status: StateFlow<RecordingStatus?> = _status

    @Volatile
    private var blockUntilMs: Long = 0L

    fun update(status: RecordingStatus?) {
        if (status != null && status.isRunning) {
            // If we are in a block window, ignore running=true updates
            if (System.currentTimeMillis() < blockUntilMs) return
        }
        _status.value = status
    }

    fun blockFor(ms: Long) {
        blockUntilMs = System.currentTimeMillis() + ms
    }

    fun clearBlock() {
        blockUntilMs = 0L
    }
}
