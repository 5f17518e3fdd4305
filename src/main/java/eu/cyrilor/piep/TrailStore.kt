/*
 * Keeps a sliding 30-minute trail of positions in a StateFlow. add and clear replace the list
 * under a lock, so two writers do not overwrite each other's points.
 */
package eu.cyrilor.piep

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TrailStore {
    private const val WINDOW_MS = 30 * 60 * 1000L
    private val _points = MutableStateFlow<List<TrailPoint>>(emptyList())
    val points: StateFlow<List<TrailPoint>> = _points

    @Synchronized
    fun add(lat: Double, lon: Double, timeMillis: Long, acc: Double? = null, provider: String? = null) {
        // The window counts back from the new point's time, not from the clock: adding a point at
        // 3,600,000 keeps points from 1,800,000 on.
        val cutoff = timeMillis - WINDOW_MS
        val newList = _points.value.asSequence()
            .filter { it.timeMillis >= cutoff }
            .plus(TrailPoint(lat, lon, timeMillis, acc, provider))
            .toList()
        _points.value = newList
    }

    @Synchronized
    fun clear() {
        _points.value = emptyList()
    }
}
