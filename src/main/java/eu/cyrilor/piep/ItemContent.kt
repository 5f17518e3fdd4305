package eu.cyrilor.piep

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FloatingActionButtonKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Renders one list row: a centred column with a small floating button for the item at index,
 * highlighted when that id is the followed device.
 */
class ItemContent(
    private val items: List<Any?>,
    private val followModeDelegate: MutableState<FollowMode>,
    private val userAdjustedZoomDelegate: MutableState<Boolean>,
    private val followDeviceAnimateOnceDelegate: MutableState<Boolean>,
    private val followAllAnimateOnceDelegate: MutableState<Boolean>,
    private val followMeAnimateOnceDelegate: MutableState<Boolean>,
    private val myLocationOverlayDelegate: MutableState<MyLocationNewOverlay?>,
    private val devLastUpdateMs: Map<*, *>,
    private val devicesTracksDelegate: MutableState<*>
): (LazyItemScope, Int, Composer, Int) -> Unit
{
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Records whether scope or index changed; when neither did and the composer may skip, the
        // row is left as it was.
        var dirty = changed
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if (dirty and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (dirty and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return

        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Each item must be a Pair of a String id and a Pair of a Drawable and a String name; any
        // other shape throws ClassCastException here.
        val (id, img) = items[index] as Pair<*, *>
        composer.startReplaceGroup(-1317756673)
        ComposerKt.sourceInformation(composer, "C*982@48132L4075:MapScreen.kt#afhqp8")
        val idStr = id as String
        val (bmpDrawable, name) = img as Pair<*, *>
        // A drawable that is not a BitmapDrawable yields a null bitmap instead of failing.
        val bitmap = ((bmpDrawable as Drawable) as? BitmapDrawable)?.bitmap
        val name1 = name as String

        // Column(horizontalAlignment = CenterHorizontally) hosting one small FAB per device
        val centerHorizontally = Alignment.CenterHorizontally
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -483455358,
            "CC(Column)P(2,3,1)85@4251L61,86@4317L133:Column.kt#2w3rfo"
        )
        val modifier: Modifier = Modifier
        val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, centerHorizontally, composer, 48)
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh"
        )
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val localMap = composer.currentCompositionLocalMap
        val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
        )
        // The node may only be created under a valid applier; otherwise this fails before the tree
        // is touched.
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        // Creates the layout node on first insertion and reuses the existing node on
        // recomposition.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written only when inserting or when it differs from the remembered
        // value, which avoids repeated updates.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        updater.set(materializedModifier, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -384862393, "C87@4365L9:Column.kt#2w3rfo")
        ComposerKt.sourceInformationMarkerStart(
            composer,
            537722178,
            "C984@48282L719,1000@49285L2900,983@48217L3968:MapScreen.kt#afhqp8"
        )

        // Highlight the device that is currently being followed
        val followedDevice = followModeDelegate.value as? FollowMode.Device
        // Only a FollowMode.Device with a matching id gets the first colour; every other follow
        // mode uses the second.
        val containerColor = Color(if (followedDevice?.id == idStr) 4294961979L else 4293848814L)
        val contentColor = Color.Black
        val fabModifier = Modifier.size(Dp(50f))

        composer.startReplaceGroup(432986704)
        ComposerKt.sourceInformation(composer, "CC(remember):MapScreen.kt#9igjgp")
        // The click handler is rebuilt only when the id changes, so the delegates it captured stay
        // the ones from its last creation.
        val idChanged = composer.changed(idStr)
        var onClick = composer.rememberedValue()
        if (idChanged || onClick === Composer.Empty) {
            onClick = FollowDeviceOnClick(
                idStr,
                followModeDelegate,
                userAdjustedZoomDelegate,
                followDeviceAnimateOnceDelegate,
                followAllAnimateOnceDelegate,
                followMeAnimateOnceDelegate,
                myLocationOverlayDelegate
            )
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()

        FloatingActionButtonKt.SmallFloatingActionButton_X_z6DiA(
            onClick as () -> Unit,
            fabModifier,
            null,
            containerColor,
            contentColor,
            null,
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -894207199,
                true,
                FabContent(
                    bitmap,
                    name1,
                    idStr,
                    devLastUpdateMs,
                    devicesTracksDelegate
                ),
                composer,
                54
            ),
            composer,
            12607536,
            100
        )
        // These ends must mirror the starts above in reverse order, or the group structure of the
        // composition is corrupted.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endReplaceGroup()
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
