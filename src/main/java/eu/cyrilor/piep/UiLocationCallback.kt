/*
 * Stores the latest location from each fused location result in a Compose state, which the UI
 * reads from uiLoc.
 */
package eu.cyrilor.piep

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

 class UiLocationCallback(
    private val uiLoc: MutableState<Location?>,
) : LocationCallback(){

    override fun onLocationResult(result: LocationResult) {
        uiLoc.value = result.lastLocation
    }
}
