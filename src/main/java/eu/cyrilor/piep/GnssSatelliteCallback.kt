/*
 * Publishes GNSS satellite counts to two Compose states on each status update: the total reported
 * and how many were used in the current fix.
 */
package eu.cyrilor.piep

import android.location.GnssStatus
import androidx.compose.runtime.MutableState

class GnssSatelliteCallback(
    private val hudSatUsed: MutableState<Int>,
    private val hudSatTotal: MutableState<Int>,
) : GnssStatus.Callback() {

    override fun onSatelliteStatusChanged(status: GnssStatus) {
        val total = status.satelliteCount
        var used = 0
        // For example, 12 satellites with 7 flagged usedInFix give used 7 and total 12.
        for (i in 0 until total) {
            if (status.usedInFix(i)) used++
        }
        hudSatUsed.value = used
        hudSatTotal.value = total
    }
}
