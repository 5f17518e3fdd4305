/*
 * Stores a display name in the private "session_prefs" file, which SessionPrefs shares under
 * another key; load returns null until save has run.
 */
package eu.cyrilor.piep

import android.content.Context

object NamePrefs {
    private const val PREF = "session_prefs"
    private const val KEY_NAME = "display_name"

    fun load(context: Context): String? {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return sp.getString(KEY_NAME, null)
    }

    fun save(context: Context, name: String) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit().putString(KEY_NAME, name).apply()
    }
}
