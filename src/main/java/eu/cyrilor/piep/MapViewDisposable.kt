/*
 * When the effect ends, saves the map's centre, zoom level and whether follow-me mode was active
 * into the shared viewport store.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

class MapViewDisposable(
    private val mapViewDelegate: MutableState<MapView?>,
    private val followModeDelegate: MutableState<FollowMode>,
): DisposableEffectResult
{
    override fun dispose()
    {
        // With no map view attached, nothing is written and the previously stored viewport stays.
        mapViewDelegate.value?.let { v ->
            val c = v.mapCenter
            MapViewportState.set(
                c.latitude,
                c.longitude,
                v.zoomLevelDouble,
                followModeDelegate.value is FollowMode.Me
            )
        }
    }
}
