/*
 * Builds a random id from 62 letters and digits, ten by default.
 */
package eu.cyrilor.piep

import java.security.SecureRandom

fun generateSessionId(length: Int = 10): String {
    val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    val random = SecureRandom()
    return (1..length).map { chars[random.nextInt(chars.size)] }.joinToString("")
}
