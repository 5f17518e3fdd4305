/*
 * Latitude, longitude, zoom level and a follow flag for a view.
 */
package eu.cyrilor.piep

data class Viewport(val lat: Double, val lon: Double, val zoom: Double, val follow: Boolean)
