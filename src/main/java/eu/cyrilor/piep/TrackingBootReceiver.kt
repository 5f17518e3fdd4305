/*
 * When this receiver fires, it restarts TrackingService for a recording saved by RecordingPrefs.
 * It starts the service in the foreground with the saved session id and the time still left. When
 * nothing should resume, it clears the stored state instead.
 */
package eu.cyrilor.piep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class TrackingBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // An expired recording loads as null: it is cleared, and nothing resumes.
        val status = RecordingPrefs.load(context) ?: return RecordingPrefs.clear(context)
        val infinite = status.endTimeMillis == Long.MAX_VALUE
        val remaining = status.endTimeMillis - System.currentTimeMillis()
        if (!infinite && remaining <= 0) {
            RecordingPrefs.clear(context)
            return
        }
        val serviceIntent = Intent(context, TrackingService::class.java).apply {
            action = "eu.cyrilor.piep.action.START"
            putExtra("extra_session_id", status.sessionId)
            // -1 marks an open-ended recording; otherwise, e.g. end 10,000 with now 4,000, it
            // passes 6,000 ms.
            putExtra("extra_duration_ms", if (infinite) -1L else remaining)
        }
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
