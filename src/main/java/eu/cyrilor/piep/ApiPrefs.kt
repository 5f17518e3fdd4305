/*
 * Keeps one API token string in a private preferences file and reads it back, treating blank
 * values as missing.
 */
package eu.cyrilor.piep

import android.content.Context

/** Stores the API token in shared preferences. */
object ApiPrefs {
    private const val FILE = "api_prefs"
    private const val KEY_TOKEN = "api_token"

    /**
     * Returns null when no token is stored or when the stored value is empty or only whitespace.
     */
    fun loadToken(context: Context): String? =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            ?.takeIf { it.isNotBlank() }

    /**
     * Saves in the background with apply(); a null token makes loadToken return null.
     */
    fun saveToken(context: Context, token: String?) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
    }
}
