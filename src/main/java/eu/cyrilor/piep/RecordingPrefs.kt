/*
 * Persists a RecordingStatus as three keys in the private "recording_prefs" file and returns it
 * only while it is still live. save overwrites all three keys, clear wipes the whole file, and
 * load filters out stale state.
 */
package eu.cyrilor.piep

import android.content.Context

object RecordingPrefs {
    private const val PREF = "recording_prefs"
    private const val KEY_ID = "session_id"
    private const val KEY_END = "end_time"
    private const val KEY_RUNNING = "running"

    fun save(context: Context, status: RecordingStatus) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit()
            .putString(KEY_ID, status.sessionId)
            .putLong(KEY_END, status.endTimeMillis)
            .putBoolean(KEY_RUNNING, status.isRunning)
            .apply()
    }

    fun clear(context: Context) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit().clear().apply()
    }

    fun load(context: Context): RecordingStatus? {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val id = sp.getString(KEY_ID, null) ?: return null
        val end = sp.getLong(KEY_END, 0L)
        val running = sp.getBoolean(KEY_RUNNING, false)
        if (!running) return null
        // A recording whose end has passed loads as null, e.g. end 1,000 with now 1,500; an end of
        // Long.MAX_VALUE never expires here.
        if (end <= System.currentTimeMillis()) return null
        return RecordingStatus(id, end, running)
    }
}
