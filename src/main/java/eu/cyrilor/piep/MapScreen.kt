/*
 * Shows an osmdroid map with this device's trail and position, the other devices of the current
 * session and a HUD. It lets the user follow one device, everyone, or themselves. State sits in
 * remembered holders, and keyed LaunchedEffects turn it into map changes: a foreground loop
 * fetches the other tracks, another keeps one polyline and marker per device, and a follow effect
 * recentres or zooms whenever the mode, the tracks, the own fix or the map view change. Every move
 * the code makes goes through moveTo or suppressUserPan. Location, GNSS and lifecycle hooks live
 * in DisposableEffects keyed on the permission flag or the lifecycle owner.
 */
package eu.cyrilor.piep

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Pause after each fetch attempt, whether it worked or not, so the real period is 5 s plus the
 * time the request takes.
 */
private const val FETCH_INTERVAL_MS = 5000L

/**
 * The map with the other devices of the session, the own trail and position, a HUD and a row of
 * device buttons to follow.
 */
@SuppressLint("MissingPermission", "ClickableViewAccessibility")
@Composable
fun MapScreen(modifier: Modifier, onShowRecording: () -> Unit, onStopRecording: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val mapView = remember { mutableStateOf<MapView?>(null) }
    val myLocationOverlay = remember { mutableStateOf<MyLocationNewOverlay?>(null) }
    val followMode = remember {
        // Starts in Me only when the saved viewport says it was following, so following oneself
        // survives recreation; every other case starts as None.
        mutableStateOf<FollowMode>(if (MapViewportState.viewport.value?.follow == true) FollowMode.Me else FollowMode.None)
    }
    // Handed to MapViewportListener; in All mode, true makes the follow effect only recentre on
    // the points instead of zooming to fit them. The All button resets it.
    val userAdjustedZoom = remember { mutableStateOf(false) }
    // The three AnimateOnce flags are set by the buttons and cleared by the follow effect after
    // its first move, so the move right after a tap animates and later updates jump.
    val followDeviceAnimateOnce = remember { mutableStateOf(false) }
    val followAllAnimateOnce = remember { mutableStateOf(false) }
    val followMeAnimateOnce = remember { mutableStateOf(false) }
    // Wall-clock time in ms until which map moves count as the app's own; MapViewportListener
    // reads it.
    val suppressUserPanUntilMs = remember { mutableStateOf(0L) }
    // True from a touch going down until its UP or CANCEL, as set by the map's touch listener.
    val userTouching = remember { mutableStateOf(false) }
    val isForeground = remember { mutableStateOf(false) }
    val devicesTracks = remember { mutableStateOf<List<OthersDeviceTrack>>(emptyList()) }
    // Maps a device id to the wall-clock time at which its fetched track last differed from the
    // previous fetch.
    val devLastUpdateMs = remember { mutableStateMapOf<String, Long>() }
    // A plain map, not Compose state: it only holds overlays already on the map, and changing it
    // needs no recomposition.
    val deviceOverlays = remember { mutableMapOf<String, Overlays>() }
    // One entry per other device, in fetch order: its id, then its marker icon and its display
    // name, which is empty when it has none.
    val deviceButtons = remember { mutableStateOf<List<Pair<String, Pair<Drawable, String>>>>(emptyList()) }
    val trailLine = remember { mutableStateOf<Polyline?>(null) }
    val hudSatUsed = remember { mutableStateOf(0) }
    val hudSatTotal = remember { mutableStateOf(0) }
    val uiLoc = remember { mutableStateOf<Location?>(null) }
    val uiFusedClient = remember { mutableStateOf<FusedLocationProviderClient?>(null) }
    val uiLocCb = remember { mutableStateOf<LocationCallback?>(null) }
    val gnssCallback = remember { mutableStateOf<GnssStatus.Callback?>(null) }
    // The id TrackingService uploads this device under; the fetch receives it as the device to
    // leave out.
    val myDeviceId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }

    val sessionId by LinkSession.sessionId.collectAsState()
    val recording by RecordingState.status.collectAsState()
    val trail by TrailStore.points.collectAsState()

    // Read once at first composition; after that only the launcher result changes it.
    val hasLocationPerm = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A result without fine location sets the flag to false even if coarse was granted; the
    // effects keyed on the flag react to the change.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> hasLocationPerm.value = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true }
    // Asks only when fine location is missing, and requests coarse along with it.
    LaunchedEffect(Unit) {
        if (!hasLocationPerm.value) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    // Moves made here are not taken for user pans by MapViewportListener.
    fun suppressUserPan() {
        // Each call pushes the window to 1000 ms from now; the test waits 1100 ms past it before
        // panning by hand.
        suppressUserPanUntilMs.value = System.currentTimeMillis() + 1000
    }

    // Every programmatic recentring goes through here, so it is never taken for a pan; animate
    // false jumps at once.
    fun moveTo(view: MapView, point: GeoPoint, animate: Boolean) {
        suppressUserPan()
        if (animate) view.controller.animateTo(point) else view.controller.setCenter(point)
    }

    DisposableEffect(lifecycleOwner) {
        val observer = MapViewLifecycleObserver(mapView, followMode)
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleMapDisposable(lifecycleOwner, observer, mapView, myLocationOverlay)
    }
    // Declared after the one above, so it is disposed first, while the map view is still set.
    DisposableEffect(Unit) { MapViewDisposable(mapView, followMode) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleForegroundObserver(isForeground)
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the flag, so a permission granted later registers the callback then; without it
    // nothing is registered and the empty disposable has nothing to undo.
    DisposableEffect(hasLocationPerm.value) {
        if (!hasLocationPerm.value) return@DisposableEffect EmptyDisposable()
        // GnssSatelliteCallback receives the holders for the used and total counts that the HUD
        // shows.
        val callback = GnssSatelliteCallback(hudSatUsed, hudSatTotal)
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).registerGnssStatusCallback(callback)
        gnssCallback.value = callback
        GnssDisposable(context, gnssCallback)
    }
    DisposableEffect(hasLocationPerm.value) {
        if (!hasLocationPerm.value) return@DisposableEffect EmptyDisposable()
        val client = LocationServices.getFusedLocationProviderClient(context)
        val callback = UiLocationCallback(uiLoc)
        // High accuracy, with an update every 2000 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L).build()
        // Delivered on the main looper, the same thread that Compose state is read on.
        client.requestLocationUpdates(request, callback, context.mainLooper)
        uiFusedClient.value = client
        uiLocCb.value = callback
        // The client and callback are also kept in state holders, and LocationDisposable receives
        // both the objects and the holders.
        LocationDisposable(client, callback, uiFusedClient, uiLocCb)
    }

    // The other devices of the session, fetched while the screen is in the foreground.
    LaunchedEffect(isForeground.value, sessionId) {
        // Cancelling the effect also ends the loop at its next suspension; this happens when the
        // screen leaves the foreground or the session changes. Without a session nothing is
        // fetched.
        if (!isForeground.value || sessionId == null) return@LaunchedEffect
        while (true) {
            // A failure leaves the previous list on screen, and the loop tries again after the
            // pause.
            runCatching { withContext(Dispatchers.IO, FetchOthersDevicesResult(sessionId, myDeviceId)) }
                .onSuccess { tracks ->
                    val now = System.currentTimeMillis()
                    val before = devicesTracks.value
                    // A track not found in the previous list counts as updated; for example, when
                    // only Bob's track changed, only Bob's time moves to now.
                    tracks.filter { it !in before }.forEach { devLastUpdateMs[it.devId] = now }
                    devicesTracks.value = tracks
                }
            delay(FETCH_INTERVAL_MS)
        }
    }

    // One track polyline and marker per other device, kept in step with the fetched list.
    LaunchedEffect(devicesTracks.value, mapView.value) {
        // Waits for the map view; the effect runs again once it is set.
        val view = mapView.value ?: return@LaunchedEffect
        val tracks = devicesTracks.value
        (deviceOverlays.keys - tracks.map { it.devId }.toSet()).forEach { gone ->
            deviceOverlays.remove(gone)?.let { view.overlays.removeAll(listOf(it.polyline, it.marker)) }
        }
        deviceButtons.value = tracks.map { track ->
            val overlays = deviceOverlays.getOrPut(track.devId) {
                // A new device's polyline and marker are appended to the overlays, so they draw
                // above the own trail at index 0.
                Overlays(Polyline(view), Marker(view)).also { view.overlays.addAll(listOf(it.polyline, it.marker)) }
            }
            overlays.polyline.setPoints(track.points)
            // Without a newest point or a bearing, the marker keeps its previous position or
            // rotation.
            track.last?.let { overlays.marker.position = it }
            track.bearing?.let { overlays.marker.rotation = it }
            // The marker title falls back to the device id, while the button label falls back to
            // an empty string.
            overlays.marker.title = track.displayName ?: track.devId
            Pair(track.devId, Pair(overlays.marker.icon, track.displayName.orEmpty()))
        }
        view.invalidate()
    }

    // The own trail.
    LaunchedEffect(trail, mapView.value) {
        val view = mapView.value ?: return@LaunchedEffect
        // Created once and inserted at index 0, so osmdroid draws the trail beneath every other
        // overlay.
        val line = trailLine.value ?: Polyline(view).also {
            view.overlays.add(0, it)
            trailLine.value = it
        }
        // Replaces the whole point list each time the trail changes.
        line.setPoints(trail.map { GeoPoint(it.lat, it.lon) })
        view.invalidate()
    }

    // The first own fix centres the map once.
    LaunchedEffect(uiLoc.value, mapView.value) {
        val view = mapView.value ?: return@LaunchedEffect
        val loc = uiLoc.value ?: return@LaunchedEffect
        // The flag lives in MapViewportState rather than in remember, so after markFirstFixDone,
        // later fixes and recreated screens leave the view alone.
        if (MapViewportState.firstFix.value) return@LaunchedEffect
        moveTo(view, GeoPoint(loc.latitude, loc.longitude), false)
        MapViewportState.markFirstFixDone()
    }

    // Following.
    LaunchedEffect(followMode.value, devicesTracks.value, uiLoc.value, mapView.value) {
        val view = mapView.value ?: return@LaunchedEffect
        val overlay = myLocationOverlay.value
        when (val mode = followMode.value) {
            is FollowMode.Device -> {
                // No move while the device is unknown or has no point. The animate flag then stays
                // set, so the first real move still animates.
                val last = devicesTracks.value.firstOrNull { it.devId == mode.id }?.last ?: return@LaunchedEffect
                moveTo(view, last, followDeviceAnimateOnce.value)
                followDeviceAnimateOnce.value = false
            }
            FollowMode.Me -> {
                // The overlay then keeps the map on the own position; the one-off animateTo brings
                // it there smoothly after the tap.
                overlay?.enableFollowLocation()
                if (followMeAnimateOnce.value) overlay?.myLocation?.let { moveTo(view, it, true) }
                followMeAnimateOnce.value = false
            }
            FollowMode.All -> {
                // Everyone's newest point plus the own fix; for example, two devices and one fix
                // give three points.
                val points = devicesTracks.value.mapNotNull { it.last } +
                    listOfNotNull(uiLoc.value?.let { GeoPoint(it.latitude, it.longitude) })
                if (points.isEmpty()) return@LaunchedEffect
                val box = BoundingBox.fromGeoPointsSafe(points)
                // One point spans no area, so it is only centred. After a manual zoom, the user's
                // zoom is kept and only the centre moves.
                if (userAdjustedZoom.value || points.size == 1) {
                    moveTo(view, box.centerWithDateLine, followAllAnimateOnce.value)
                } else {
                    // zoomToBoundingBox does not pass through moveTo, so the window is opened
                    // here; 100 is the border in pixels kept around the box.
                    suppressUserPan()
                    view.zoomToBoundingBox(box, followAllAnimateOnce.value, 100)
                }
                followAllAnimateOnce.value = false
            }
            // Leaving Me stops the overlay from pulling the map back to the own position.
            FollowMode.None -> overlay?.disableFollowLocation()
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    val saved = MapViewportState.viewport.value
                    // Without a saved viewport, the map starts at zoom 15 with osmdroid's default
                    // centre.
                    controller.setZoom(saved?.zoom ?: 15.0)
                    saved?.let { controller.setCenter(GeoPoint(it.lat, it.lon)) }
                    val overlay = MyLocationNewOverlay(GpsMyLocationProvider(ctx), this)
                    val arrow = BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_location_arrow_red)
                    overlay.setDirectionIcon(arrow)
                    overlay.enableMyLocation()
                    // Resumes overlay following when the screen comes back in Me mode.
                    if (followMode.value is FollowMode.Me) overlay.enableFollowLocation()
                    overlays.add(overlay)
                    myLocationOverlay.value = overlay
                    // The listener gets the suppress window, the touch flag, the follow mode and
                    // the zoom flag, so it can tell the app's moves from the user's.
                    addMapListener(MapViewportListener(this, suppressUserPanUntilMs, userTouching, followMode, userAdjustedZoom))
                    setOnTouchListener { _, event ->
                        userTouching.value = event.actionMasked != MotionEvent.ACTION_UP &&
                            event.actionMasked != MotionEvent.ACTION_CANCEL
                        false
                    }
                    // Publishing the view starts every effect keyed on mapView.value.
                    mapView.value = this
                }
            }
        )

        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp),
            color = Color.White.copy(alpha = 0.85f),
            shape = MaterialTheme.shapes.small
        ) {
            Column(modifier = Modifier.padding(8.dp)) {
                Text("Satellites: ${hudSatUsed.value}/${hudSatTotal.value}")
                uiLoc.value?.let { loc ->
                    val acc = if (loc.hasAccuracy()) " ±${loc.accuracy.toInt()} m" else ""
                    // Five decimals, so 1.234567, 2.5 shows as "1.23457, 2.50000".
                    Text("%.5f, %.5f%s".format(loc.latitude, loc.longitude, acc))
                }
                // Copied into a local so the delegated state can be smart-cast to non-null.
                val status = recording
                if (status != null && status.isRunning) {
                    Text("Recording ${status.sessionId}")
                    Button(onClick = onStopRecording) { Text("Stop") }
                } else {
                    Text("Not recording")
                    Button(onClick = onShowRecording) { Text("Record") }
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // All drops any manual zoom so the first run zooms to fit, and animates that once. It
            // also stops the overlay's own following, which would otherwise pull the map back to
            // this device.
            SmallFloatingActionButton(onClick = {
                followMode.value = FollowMode.All
                userAdjustedZoom.value = false
                followAllAnimateOnce.value = true
                followDeviceAnimateOnce.value = false
                followMeAnimateOnce.value = false
                myLocationOverlay.value?.disableFollowLocation()
            }) { Text("All") }
            // Me only sets state; the follow effect then enables overlay following and animates
            // there once.
            SmallFloatingActionButton(onClick = {
                followMode.value = FollowMode.Me
                followMeAnimateOnce.value = true
                followDeviceAnimateOnce.value = false
                followAllAnimateOnce.value = false
            }) { Text("Me") }
        }

        val buttons = deviceButtons.value
        LazyRow(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are the device ids, so a button keeps its identity when devices come, go or
            // reorder.
            items(
                buttons.size,
                ItemKey({ (it as Pair<*, *>).first as String }, buttons),
                ItemContentType(EmptyItemType, buttons)
            ) {
                // Each item receives the button list, the follow and animate flags, the overlay,
                // the update times and the tracks, applied to the item scope and index.
                ItemContent(
                    buttons,
                    followMode,
                    userAdjustedZoom,
                    followDeviceAnimateOnce,
                    followAllAnimateOnce,
                    followMeAnimateOnce,
                    myLocationOverlay,
                    devLastUpdateMs,
                    devicesTracks
                )(this, it)
            }
        }
    }
}

/** The age of a position as one unit, e.g. 42 s "42s", 5 min "5m", 3 h "3h", 2 d "2d"; null below zero. */
fun formatAge(ms: Long): String? = when {
    ms < 0 -> null
    // Integer division truncates, so 119_999 ms gives "1m" and 59_999 ms gives "59s".
    ms < 60_000 -> "${ms / 1000}s"
    ms < 3_600_000 -> "${ms / 60_000}m"
    // 86_399_999 ms is still "23h"; a full day becomes "1d".
    ms < 86_400_000 -> "${ms / 3_600_000}h"
    else -> "${ms / 86_400_000}d"
}
