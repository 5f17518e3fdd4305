/*
 * When the effect is disposed, detaches the map lifecycle observer from its owner. It then sets
 * the shared map view and location overlay states to null, so readers of those states find no view
 * from the finished effect.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class LifecycleMapDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: MapViewLifecycleObserver,
    private val mapViewDelegate: MutableState<MapView?>,
    private val myLocationOverlayDelegate: MutableState<MyLocationNewOverlay?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapViewDelegate.value = null
        myLocationOverlayDelegate.value = null
    }
}
