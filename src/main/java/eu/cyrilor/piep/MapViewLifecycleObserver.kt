/*
 * Forwards the owner's resume and pause to the osmdroid MapView held in state. On destroy it saves
 * the map center, the zoom and whether follow mode is Me into MapViewportState.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView

class MapViewLifecycleObserver(
    private val mapView: MutableState<MapView?>,
    private val followMode: MutableState<FollowMode>
) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        mapView.value?.onResume()

    }

    override fun onPause(owner: LifecycleOwner) {
        mapView.value?.onPause()

    }

    override fun onDestroy(owner: LifecycleOwner) {
        // last chance to persist
        mapView.value?.let { view ->
            val c = view.mapCenter
            MapViewportState.set(c.latitude, c.longitude, view.zoomLevelDouble, followMode.value is FollowMode.Me)
        }
    }
}
