/*
 * Holds one process-wide session id in a read-only StateFlow that readers observe; set replaces
 * it, including with null.
 */
package eu.cyrilor.piep

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LinkSession {
    private val _sessionId = MutableStateFlow<String?>(null)
    val sessionId: StateFlow<String?> = _sessionId

    fun set(id: String?) { _sessionId.value = id }
}
