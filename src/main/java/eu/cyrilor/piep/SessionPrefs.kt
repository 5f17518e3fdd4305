/*
 * Stores the session id under its own key in "session_prefs", the file NamePrefs also uses; load
 * returns null until save has run once.
 */
package eu.cyrilor.piep

import android.content.Context

object SessionPrefs {
    private const val PREF = "session_prefs"
    private const val KEY_ID = "session_id"

    fun load(context: Context): String? {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return sp.getString(KEY_ID, null)
    }

    fun save(context: Context, id: String) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit().putString(KEY_ID, id).apply()
    }
}
