/*
 * Adapts fetchOthersDevices into a suspend function of a coroutine scope, calling it with the
 * captured sid and device id.
 */
package eu.cyrilor.piep

import kotlinx.coroutines.CoroutineScope

class FetchOthersDevicesResult(val sid: String?, val myDeviceId: String?) : suspend (CoroutineScope) -> List<OthersDeviceTrack> {
    override suspend fun invoke(scope: CoroutineScope): List<OthersDeviceTrack> = fetchOthersDevices(sid, myDeviceId)
}
