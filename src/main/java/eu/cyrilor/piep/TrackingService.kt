/*
 * Runs recording as a foreground service that is also its own GPS LocationListener. A START intent
 * with a session id saves and publishes the recording status, registers for GPS fixes and posts
 * the end timer. Each fix then goes to TrailStore and is uploaded on an IO scope. A STOP, any
 * other intent or the timer runs stopRecording, which undoes all of it and stops the service;
 * onDestroy repeats the cleanup.
 */
package eu.cyrilor.piep

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Records this device's positions in the foreground: START (extras extra_session_id and
 * extra_duration_ms, -1 for no end) keeps each GPS position in TrailStore and sends it to the
 * server for the session, until STOP or the end time.
 */
class TrackingService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failed upload from cancelling the others; the scope is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main-looper handler that runs stopAtEnd once the chosen length has passed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val stopAtEnd = Runnable { stopRecording() }
    /**
     * Null when not recording; fixes are then still stored but not uploaded.
     */
    private var sessionId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, a STOP too: Android wants the foreground first.
        val sid = intent?.getStringExtra("extra_session_id")
        // Called before anything else, for STOP as well; the notification shows the intent's
        // session id or else the current one.
        startForeground(NOTIFICATION_ID, notification(sid ?: sessionId))
        // Anything but START with a session id stops, including the STOP action and a START
        // without an id.
        if (intent?.action != "eu.cyrilor.piep.action.START" || sid == null) {
            stopRecording()
            return START_NOT_STICKY
        }
        val durationMs = intent.getLongExtra("extra_duration_ms", -1L)
        // -1 means no end; 30 min gives now + 1_800_000.
        val end = if (durationMs < 0) Long.MAX_VALUE else System.currentTimeMillis() + durationMs
        val status = RecordingStatus(sid, end, true)
        // Saved first and then published, so both the prefs and the live state hold the same
        // status.
        RecordingPrefs.save(this, status)
        RecordingState.update(status)
        sessionId = sid

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Drops any earlier registration, so a repeated START starts over with these settings.
        locationManager.removeUpdates(this)
        // A fix at most every 2000 ms, with 0 m minimum distance, so it keeps reporting even when
        // the device does not move.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, this)
        // A new START replaces the old end time; no timer is posted when there is no end.
        handler.removeCallbacks(stopAtEnd)
        if (durationMs >= 0) handler.postDelayed(stopAtEnd, durationMs)
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val acc = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        TrailStore.add(location.latitude, location.longitude, location.time, acc, location.provider)
        // The trail is kept even without a session; only the upload needs one.
        val sid = sessionId ?: return
        // The device id, name and token are read on every fix, so changes apply to the next
        // upload.
        val device = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val name = NamePrefs.load(this).orEmpty()
        val token = ApiPrefs.loadToken(this)
        scope.launch {
            // Blocking network call on the IO scope; a failure is only logged, and that fix is not
            // sent again.
            runCatching { uploadPosition(sid, device, name, location, token) }
                .onFailure { Log.w("TrackingService", "upload failed", it) }
        }
    }

    /**
     * Stops the timer and GPS first, then clears the saved and live status, then leaves the
     * foreground and stops.
     */
    private fun stopRecording() {
        handler.removeCallbacks(stopAtEnd)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        RecordingPrefs.clear(this)
        RecordingState.update(null)
        sessionId = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(stopAtEnd)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        // Drops uploads that have not started yet.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(sid: String?): Notification {
        // Re-creating an existing channel is harmless, so this runs on every call; low importance
        // means no sound.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(getString(R.string.app_name))
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mouse_notif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Recording session ${sid.orEmpty()}")
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "recording"
        const val NOTIFICATION_ID = 1
    }
}
