/*
 * Closed set of follow options; only Device carries data, a device id.
 */
package eu.cyrilor.piep

sealed class FollowMode {
    data object None : FollowMode()
    data object Me : FollowMode()
    data class Device(val id: String) : FollowMode()
    data object All : FollowMode()
}
