/*
 * Stops fused location updates for the UI callback when the effect ends, then clears the shared
 * client and callback states.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

class LocationDisposable(
    private val client: FusedLocationProviderClient,
    private val callback: UiLocationCallback,
    private val uiFusedClientDelegate: MutableState<FusedLocationProviderClient?>,
    private val uiLocCbDelegate: MutableState<LocationCallback?>,

): DisposableEffectResult {
    override fun dispose() {
        // Any failure in removal is ignored, so the two states are still set to null.
        runCatching { client.removeLocationUpdates(callback) }
        uiFusedClientDelegate.value = null
        uiLocCbDelegate.value = null
    }
}
