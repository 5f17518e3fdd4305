/*
 * One recorded position with its time and optional accuracy and provider.
 */
package eu.cyrilor.piep

data class TrailPoint(
    val lat: Double,
    val lon: Double,
    val timeMillis: Long,
    val acc: Double? = null,
    val provider: String? = null
)
