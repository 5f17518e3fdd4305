package eu.cyrilor.piep

import android.location.Location
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PiepApiTest {
    private val server = PiepServer.start(0)

    @Before
    fun pointAtServer() {
        piepServerBase = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun fetchesTheOtherDevicesOfTheSessionWithTheirNewestPoint() = runBlocking {
        uploadPosition("s1", "me", "Me", position(1.0, 2.0, 1000), null)
        uploadPosition("s1", "other", "", position(3.0, 4.0, 2000), null)
        uploadPosition("s1", "other", "", position(5.0, 6.0, 3000, bearing = 90f, speed = 2.5f), null)
        uploadPosition("s2", "stranger", "S", position(7.0, 8.0, 4000), null)

        val tracks = fetchOthersDevices("s1", "me")
        assertEquals(1, tracks.size)
        val other = tracks[0]
        assertEquals("other", other.devId)
        assertNull(other.displayName)
        assertEquals(listOf(GeoPoint(3.0, 4.0), GeoPoint(5.0, 6.0)), other.points)
        assertEquals(GeoPoint(5.0, 6.0), other.last)
        assertEquals(90f, other.bearing)
        assertEquals(2.5, other.speedMs!!, 1e-6)
        assertEquals(3000L, other.lastTimeMs)
    }

    @Test
    fun noSessionGivesNoDevices() = runBlocking {
        piepServerBase = "http://127.0.0.1:1"
        assertEquals(emptyList<OthersDeviceTrack>(), fetchOthersDevices(null, "me"))
    }

    @Test
    fun anErrorStatusFails() {
        piepServerBase = "http://127.0.0.1:${server.address.port}/elsewhere"
        val failure = runCatching { runBlocking { fetchOthersDevices("s1", "me") } }.exceptionOrNull()
        assertTrue(failure is IOException)
    }
}

fun position(lat: Double, lon: Double, time: Long, bearing: Float? = null, speed: Float? = null) =
    Location("gps").apply {
        latitude = lat
        longitude = lon
        this.time = time
        bearing?.let { this.bearing = it }
        speed?.let { this.speed = it }
    }
