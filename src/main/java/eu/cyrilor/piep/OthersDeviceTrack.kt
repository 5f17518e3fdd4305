package eu.cyrilor.piep

import org.osmdroid.util.GeoPoint

/** Represents tracks of others */
data class OthersDeviceTrack(
    val devId: String,
    val displayName: String?,
    val points: List<GeoPoint>,
    val last: GeoPoint?,
    val bearing: Float?,
    val speedMs: Double?,    // m/s
    val lastTimeMs: Long?
)
