/*
 * Undoes GNSS status listening when a Compose effect leaves. It unregisters the callback held in
 * shared state from the location manager, then clears that state.
 */
package eu.cyrilor.piep

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class GnssDisposable(
    private val context: Context,
    private val gnssCallbackDelegate: MutableState<GnssStatus.Callback?>
): DisposableEffectResult
{
    override fun dispose()
    {
        // Failures in fetching the service or unregistering are swallowed, so the state below is
        // still reset to null.
        runCatching {
            val lm = context.getSystemService(Context
                .LOCATION_SERVICE
            ) as LocationManager
            gnssCallbackDelegate.value?.let {
                lm.unregisterGnssStatusCallback(
                    it
                )
            }
        }
        gnssCallbackDelegate.value = null
    }
}
