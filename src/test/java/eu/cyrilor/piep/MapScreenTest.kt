/*
 * Drives the map screen under Robolectric against a PiepServer started in-process on a free port,
 * with fine location granted. Positions are posted through uploadPosition, and the test advances
 * the compose clock and the main looper together until the fetch loop shows them. The MapView is
 * then found by walking the window's view tree. The tests cover device markers and the button row,
 * following and panning, the own trail, the satellite HUD, viewport recreation, stopping a
 * recording and formatAge.
 */
package eu.cyrilor.piep

import android.Manifest
import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * Port 0 picks a free port. JUnit makes a new instance per test, so each test gets its own
     * server, which is stopped in stopServer.
     */
    private val server = PiepServer.start(0).also { piepServerBase = "http://127.0.0.1:${it.address.port}" }

    @get:Rule(order = 0)
    val fresh = FreshAppState(Manifest.permission.ACCESS_FINE_LOCATION)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() = server.stop(0)

    private fun View.findMapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findMapView() }

    private fun mapView() = compose.activity.window.decorView.findMapView()!!

    private fun idleFor(ms: Long) {
        // Both clocks move together, so the screen's coroutine delays and main-looper posts both
        // run.
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Posts a position of Bob and waits until the map has his marker there. */
    private fun bobAt(lat: Double, lon: Double) {
        // Stamped 5 minutes old, so the row shows "5m".
        uploadPosition("s1", "bob", "Bob", position(lat, lon, System.currentTimeMillis() - 5 * 60_000L), null)
        // Polls for up to 10 s of real time, each round advancing 1 s of virtual time so the 5 s
        // fetch loop gets to run.
        compose.waitUntil(10_000) {
            idleFor(1000)
            // The own position overlay is no Marker, so exactly one marker means Bob is the only
            // device shown.
            mapView().overlays.filterIsInstance<Marker>().singleOrNull()?.position == GeoPoint(lat, lon)
        }
    }

    private fun assertCentre(lat: Double, lon: Double) {
        idleFor(2000)
        // Centres are compared to within 0.001 degrees.
        assertEquals(lat, mapView().mapCenter.latitude, 1e-3)
        assertEquals(lon, mapView().mapCenter.longitude, 1e-3)
    }

    @Test
    fun otherDevicesOfTheSessionShowOnTheMapAndInTheRow() {
        // The test expects no "Myself" button, so dev1 must be the id the screen leaves out as its
        // own.
        uploadPosition("s1", "dev1", "Myself", position(9.0, 9.0, System.currentTimeMillis()), null)
        // Bob's second position makes a two-point track, and its 5-minute age is what the row
        // shows.
        uploadPosition("s1", "bob", "Bob", position(1.0, 2.0, System.currentTimeMillis() - 6 * 60_000L), null)
        LinkSession.set("s1")
        bobAt(1.1, 2.1)

        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("5m").assertExists()
        compose.onAllNodesWithText("Myself").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        assertTrue(mapView().overlays.filterIsInstance<Polyline>().any { it.actualPoints.size == 2 })
    }

    @Test
    fun deviceButtonFollowsUntilTappedAgainOrPanned() {
        LinkSession.set("s1")
        bobAt(1.0, 2.0)
        // The first tap follows Bob, the second stops following, and the third resumes with a jump
        // to his newest point.
        compose.onNodeWithText("Bob").performClick()
        assertCentre(1.0, 2.0)
        bobAt(1.2, 2.2)
        assertCentre(1.2, 2.2)

        compose.onNodeWithText("Bob").performClick()
        bobAt(1.4, 2.4)
        assertCentre(1.2, 2.2)

        compose.onNodeWithText("Bob").performClick()
        assertCentre(1.4, 2.4)
        Thread.sleep(1100) // past the wall-clock window in which moves are taken as the app's own
        val map = mapView()
        val start = SystemClock.uptimeMillis()
        // A 300 px drag to the right in ten moves, made after the suppress window, so it counts as
        // a user pan.
        map.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        for (step in 1..10) {
            map.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, 100f + step * 30, 100f, 0))
        }
        map.dispatchTouchEvent(MotionEvent.obtain(start, start + 300, MotionEvent.ACTION_UP, 400f, 100f, 0))
        val panned = map.mapCenter
        bobAt(1.6, 2.6)
        // After the pan, Bob's new position no longer moves the map.
        assertCentre(panned.latitude, panned.longitude)
    }

    @Test
    fun ownTrailIsDrawn() {
        val now = System.currentTimeMillis()
        TrailStore.add(1.0, 1.0, now - 2000)
        TrailStore.add(1.1, 1.1, now - 1000)
        TrailStore.add(1.2, 1.2, now)
        idleFor(100)
        // With no session there are no device tracks, so the only polyline is the trail with its
        // three points.
        assertEquals(3, mapView().overlays.filterIsInstance<Polyline>().single().actualPoints.size)
    }

    @Test
    fun hudShowsSatellitesUsedOfInView() {
        // Two GPS satellites, of which only the first is used in the fix, so the HUD reads 1/2.
        val status = GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 20f, 10f, 180f, false, false, false, false, 0f, false, 0f)
            .build()
        val locationManager = compose.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateGnssStatus(status)
        idleFor(100)
        compose.onNodeWithText("Satellites: 1/2").assertExists()
    }

    @Test
    fun viewportSurvivesRecreation() {
        mapView().controller.setZoom(12.0)
        mapView().controller.setCenter(GeoPoint(48.0, 11.0))
        // Recreation must restore both the zoom and the centre set before it.
        compose.activityRule.scenario.recreate()
        idleFor(100)
        assertEquals(12.0, mapView().zoomLevelDouble, 1e-6)
        assertCentre(48.0, 11.0)
    }

    @Test
    fun stopEndsTheRunningRecording() {
        val running = RecordingStatus("s1", System.currentTimeMillis() + 60_000L, true)
        RecordingPrefs.save(compose.activity, running)
        RecordingState.update(running)
        compose.onNodeWithText("Stop").performClick()

        val stop = shadowOf(compose.activity.application).nextStartedService
        assertEquals("eu.cyrilor.piep.action.STOP", stop.action)
        assertNull(RecordingPrefs.load(compose.activity))
        // Publishing the old status again is expected to leave the state empty after the stop.
        RecordingState.update(running)
        assertNull(RecordingState.status.value)
        compose.onNodeWithText("Record").assertExists()
    }

    @Test
    fun ageIsShownInItsLargestWholeUnit() {
        // Checks each unit boundary: negative gives null, and just under a boundary stays in the
        // smaller unit.
        assertNull(formatAge(-1))
        assertEquals("0s", formatAge(0))
        assertEquals("59s", formatAge(59_999))
        assertEquals("1m", formatAge(60_000))
        assertEquals("59m", formatAge(3_599_999))
        assertEquals("1h", formatAge(3_600_000))
        assertEquals("23h", formatAge(86_399_999))
        assertEquals("2d", formatAge(2 * 86_400_000L))
    }
}
