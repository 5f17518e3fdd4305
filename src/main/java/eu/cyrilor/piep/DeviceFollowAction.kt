/*
 * Toggles following one device on the map. Invoking it while this device is already followed
 * clears the follow mode; otherwise the device becomes the follow target, its one-shot animation
 * flag is set and the SDK's own location follow is stopped.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.MutableState
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class DeviceFollowAction(
    private val devId: String,
    private val followMode: MutableState<FollowMode>,
    private val userAdjustedZoom: MutableState<Boolean>,
    private val followDeviceAnimateOnce: MutableState<Boolean>,
    private val followAllAnimateOnce: MutableState<Boolean>,
    private val followMeAnimateOnce: MutableState<Boolean>,
    private val myLocationOverlay: MutableState<MyLocationNewOverlay?>,
) : () -> Unit {

    override fun invoke() {
        // If already following this device: toggle to none
        when (followMode.value) {
            is FollowMode.Device -> {
                // Following a different device falls through, so this device replaces it.
                if ((followMode.value as FollowMode.Device).id == devId) {
                    followMode.value = FollowMode.None
                    return
                }
            }

            else -> {}
        }

        // Follow this device
        userAdjustedZoom.value = true

        followMode.value = FollowMode.Device(devId)
        followDeviceAnimateOnce.value = true
        // Clearing the other one-shot flags keeps only the device animation pending.
        followAllAnimateOnce.value = false
        followMeAnimateOnce.value = false

        // stop any SDK follow
        myLocationOverlay.value?.disableFollowLocation()
    }

}
