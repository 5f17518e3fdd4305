/*
 * Draws one entry of a lazy list of other devices as a small floating action button. The item is
 * unpacked from nested pairs into an id, an optional bitmap and a display name. The button colour
 * shows whether that id is the device being followed. Tapping it runs a follow action built from
 * the shared follow-mode, zoom, animation and overlay states. The label inside gets the bitmap,
 * name, last-update times and device tracks.
 */
package eu.cyrilor.piep

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Item renderer for a lazy list. All state it reads or changes comes in through the constructor,
 * so one instance serves every index of the same list.
 */
class ItemContent(
    private val items: List<Any?>,
    private val followModeDelegate: MutableState<FollowMode>,
    private val userAdjustedZoomDelegate: MutableState<Boolean>,
    private val followDeviceAnimateOnceDelegate: MutableState<Boolean>,
    private val followAllAnimateOnceDelegate: MutableState<Boolean>,
    private val followMeAnimateOnceDelegate: MutableState<Boolean>,
    private val myLocationOverlayDelegate: MutableState<MyLocationNewOverlay?>,
    private val devLastUpdateMs: Map<String, Long>,
    private val devicesTracksDelegate: MutableState<List<OthersDeviceTrack>>
): @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item must be a Pair of a String id and a Pair of a Drawable and a String name; any
        // other shape throws ClassCastException. For example, Pair("d1", Pair(icon, "car")) gives
        // idStr "d1" and displayName "car".
        val (id, img) = items[index] as Pair<*, *>
        val idStr = id as String
        val (bmpDrawable, name) = img as Pair<*, *>
        // A drawable that is not a BitmapDrawable gives a null bitmap rather than failing; only a
        // value that is not a Drawable at all throws.
        val bitmap = ((bmpDrawable as Drawable) as? BitmapDrawable)?.bitmap
        val displayName = name as String

        // Column(horizontalAlignment = CenterHorizontally) hosting one small FAB per device
        val centerHorizontally = Alignment.CenterHorizontally
        val modifier: Modifier = Modifier
        Column(modifier, Arrangement.Top, centerHorizontally) {
            DeviceButton(idStr, bitmap, displayName)
        }
    }

    @Composable
    private fun DeviceButton(idStr: String, bitmap: Bitmap?, displayName: String) {
        // Highlight the device that is currently being followed
        val followedDevice = followModeDelegate.value as? FollowMode.Device
        // The ids are compared only while a device is followed. In any other follow mode the safe
        // cast yields null, so the second colour is used.
        val containerColor = Color(if (followedDevice?.id == idStr) 4294961979L else 4293848814L)
        val contentColor = Color.Black
        val fabModifier = Modifier.size(Dp(50f))

        // Keyed on the id, so the click action is rebuilt only when this row shows a different
        // device, not on every recomposition. The delegates it holds are the ones passed in when
        // that id was first composed here.
        val onClick = remember(idStr) {
            DeviceFollowAction(
                idStr,
                followModeDelegate,
                userAdjustedZoomDelegate,
                followDeviceAnimateOnceDelegate,
                followAllAnimateOnceDelegate,
                followMeAnimateOnceDelegate,
                myLocationOverlayDelegate
            )
        }

        SmallFloatingActionButton(
            onClick,
            fabModifier,
            containerColor = containerColor,
            contentColor = contentColor,
        ) {
            OthersDeviceLabel(
                bitmap,
                displayName,
                idStr,
                devLastUpdateMs,
                devicesTracksDelegate
            )
        }
    }
}
