/*
 * Draws the map label for another device as a centered column. The top line is the device's bitmap
 * or, without one, the last two characters of its id. The name follows if it is non-empty, then a
 * small age line. The age timestamp comes from the first track with a matching device id and falls
 * back to the devLastUpdateMs map. If neither has a value, or formatAge returns null, the age line
 * is left out.
 */
package eu.cyrilor.piep

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OthersDeviceLabel(
    bmp: Bitmap?,
    name: String,
    devId: String,
    devLastUpdateMs: Map<String, Long>,
    devicesTracks: MutableState<List<OthersDeviceTrack>>,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = name.ifEmpty { devId },
                modifier = Modifier.size(24.dp),
            )
        } else {
            // For example, devId "abc123" shows "23"; an id shorter than two characters shows in
            // full.
            Text(
                text = devId.takeLast(2),
                fontSize = 10.sp,
                lineHeight = 10.sp,
                maxLines = 1,
                style = TextStyle(
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        if (name.isNotEmpty()) {
            Text(
                text = name,
                fontSize = 10.sp,
                lineHeight = 8.sp,
                maxLines = 1,
                style = TextStyle(
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }

        // ---- Age text (prefer lastTimeMs from tracks, fallback to devLastUpdateMs) ----
        val tLast = devicesTracks.value.firstOrNull { it.devId == devId }?.lastTimeMs
            ?: devLastUpdateMs[devId]

        // The clock is read during composition, so the age text changes only when this composable
        // recomposes.
        val ageText = tLast?.let {
            // Clamped at zero, so a timestamp ahead of the local clock shows an age of 0 rather
            // than a negative one.
            val ageMs = (System.currentTimeMillis() - it).coerceAtLeast(0L)
            formatAge(ageMs).orEmpty()
        }.orEmpty()

        if (ageText.isNotEmpty()) {
            Text(
                text = ageText,
                fontSize = 8.sp,
                lineHeight = 5.sp,
                maxLines = 1,
                style = TextStyle(
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}
