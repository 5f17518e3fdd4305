/*
 * Listens to osmdroid scroll and zoom events. It saves the viewport to MapViewportState only for
 * events that come from a user touch after the suppression deadline. A user pan drops any follow
 * mode, and a user zoom while following all marks the zoom as user-adjusted.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.MutableState
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class MapViewportListener(
    private val view: MapView,
    private val suppressUserPanUntilMs: MutableState<Long>,
    private val userTouching: MutableState<Boolean>,
    private val followMode: MutableState<FollowMode>,
    private val userAdjustedZoom: MutableState<Boolean>,
) : MapListener {

    override fun onScroll(event: ScrollEvent?): Boolean {
        // Events before suppressUserPanUntilMs, or with no finger down, are treated as
        // programmatic and ignored.
        if (System.currentTimeMillis() < suppressUserPanUntilMs.value) return false
        if (!userTouching.value) return false
        // Follow mode is cleared before saving, so the saved follow-me flag is always false here.
        followMode.value = FollowMode.None
        val c = view.mapCenter
        MapViewportState.set(c.latitude, c.longitude, view.zoomLevelDouble, followMode.value is FollowMode.Me)
        // Returning false leaves the event unconsumed for other listeners.
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        if (System.currentTimeMillis() < suppressUserPanUntilMs.value) return false
        if (!userTouching.value) return false
        if (followMode.value is FollowMode.All) {
            userAdjustedZoom.value = true
        }
        val c = view.mapCenter
        MapViewportState.set(c.latitude, c.longitude, view.zoomLevelDouble, followMode.value is FollowMode.Me)
        return false
    }
}
