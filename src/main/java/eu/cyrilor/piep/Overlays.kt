/*
 * Keeps a polyline overlay and a marker overlay together as one value.
 */
package eu.cyrilor.piep

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

data class Overlays(val polyline: Polyline, val marker: Marker)
