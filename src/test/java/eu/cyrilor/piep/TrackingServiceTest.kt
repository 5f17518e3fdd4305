package eu.cyrilor.piep

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    @get:Rule
    val fresh = FreshAppState(Manifest.permission.ACCESS_FINE_LOCATION)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = PiepServer.start(0)

    @After
    fun stopServer() = server.stop(0)

    private fun start(sid: String, durationMs: Long) =
        Robolectric.buildService(TrackingService::class.java, Intent("eu.cyrilor.piep.action.START").apply {
            putExtra("extra_session_id", sid)
            putExtra("extra_duration_ms", durationMs)
        }).create().startCommand(0, 1)

    private fun simulateFix() {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(position(48.1, 11.5, System.currentTimeMillis()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startRecordsAndSendsPositionsUntilStop() {
        piepServerBase = "http://127.0.0.1:${server.address.port}"
        NamePrefs.save(app, "Ann")
        val controller = start("s1", 5 * 60_000L)

        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_mouse_notif, notification.smallIcon.resId)
        val status = RecordingPrefs.load(app)!!
        assertEquals("s1", status.sessionId)
        assertEquals((System.currentTimeMillis() + 5 * 60_000L).toDouble(), status.endTimeMillis.toDouble(), 5000.0)
        assertEquals(status, RecordingState.status.value)

        simulateFix()
        assertEquals(48.1, TrailStore.points.value.single().lat, 1e-9)
        var sent = emptyList<OthersDeviceTrack>()
        for (i in 1..50) {
            sent = runBlocking { fetchOthersDevices("s1", null) }
            if (sent.isNotEmpty()) break
            Thread.sleep(100)
        }
        assertEquals("dev1", sent.single().devId)
        assertEquals("Ann", sent.single().displayName)
        assertEquals(11.5, sent.single().last!!.longitude, 1e-9)

        controller.withIntent(Intent("eu.cyrilor.piep.action.STOP")).startCommand(0, 2)
        assertNull(RecordingPrefs.load(app))
        assertNull(RecordingState.status.value)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun recordingEndsByItselfOnlyWhenItHasAnEnd() {
        val openEnded = start("s1", -1L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        assertEquals(Long.MAX_VALUE, RecordingPrefs.load(app)!!.endTimeMillis)
        assertFalse(shadowOf(openEnded.get()).isStoppedBySelf)

        val timed = start("s2", 60_000L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(shadowOf(timed.get()).isStoppedBySelf)
        assertNull(RecordingState.status.value)
    }

    @Test
    fun storedTokenIsSentAsBearer() {
        val authorizations = ArrayBlockingQueue<String>(1)
        val capture = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        capture.createContext("/") { exchange ->
            authorizations.offer(exchange.requestHeaders.getFirst("Authorization") ?: "none")
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        capture.start()
        try {
            piepServerBase = "http://127.0.0.1:${capture.address.port}"
            ApiPrefs.saveToken(app, "secret")
            start("s1", -1L)
            simulateFix()
            assertEquals("Bearer secret", authorizations.poll(5, TimeUnit.SECONDS))
        } finally {
            capture.stop(0)
        }
    }

    @Test
    fun bootResumesAnUnexpiredRecordingWithTheTimeLeft() {
        RecordingPrefs.save(app, RecordingStatus("s1", System.currentTimeMillis() + 60_000L, true))
        TrackingBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals("eu.cyrilor.piep.action.START", started.action)
        assertEquals("s1", started.getStringExtra("extra_session_id"))
        val left = started.getLongExtra("extra_duration_ms", 0)
        assertTrue(left in 55_000L..60_000L)

        RecordingPrefs.save(app, RecordingStatus("s2", Long.MAX_VALUE, true))
        TrackingBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(-1L, shadowOf(app).nextStartedService.getLongExtra("extra_duration_ms", 0))
    }

    @Test
    fun bootClearsAnExpiredRecordingAndStartsNothing() {
        RecordingPrefs.save(app, RecordingStatus("s1", System.currentTimeMillis() - 1000L, true))
        TrackingBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(app.getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).contains("session_id"))
    }
}
