/*
 * Process-wide holder for the last saved map viewport and a first-fix flag. Each is exposed
 * read-only as a StateFlow, and writes go only through the two setters.
 */
package eu.cyrilor.piep

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object MapViewportState
{
    private val _viewport = MutableStateFlow<Viewport?>(null)
    val viewport: StateFlow<Viewport?> = _viewport

    fun set(
        lat: Double,
        lon: Double,
        zoom: Double,
        follow: Boolean
    ) {
        _viewport.value = Viewport(lat, lon, zoom, follow)
    }

    private val _firstFix = MutableStateFlow(false)
    val firstFix: StateFlow<Boolean> = _firstFix

    fun markFirstFixDone()
    {
        // Only ever set to true; nothing in this object sets it back to false.
        _firstFix.value = true
    }
}
