/*
 * The activity sets a shared session id, restores any saved recording state, and shows a map
 * screen with an overlay dialog for setting up a recording. The session id comes from saved
 * preferences, from a newly generated id, or from an "id" query parameter on a launching link, and
 * each is written to both SessionPrefs and LinkSession. Starting a recording asks for a battery
 * optimization exemption and then sends a START intent to TrackingService. Stopping sends STOP and
 * then resets RecordingState and RecordingPrefs so the UI shows no active recording.
 */
package eu.cyrilor.piep

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import eu.cyrilor.piep.ui.theme.PiepTheme
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Initialize session id or load existing
        if (savedInstanceState == null || LinkSession.sessionId.value == null) {
            // This runs on a fresh launch, and also after recreation when LinkSession has no id,
            // so a restored activity that lost its in-memory session reloads it from preferences.
            val existing = SessionPrefs.load(this)
            // A saved id always wins; a new one is generated only when none is stored, and it is
            // saved before use so later launches reuse the same id.
            val sid = existing ?: generateSessionId().also { SessionPrefs.save(this, it) }
            LinkSession.set(sid)
        }

        // osmdroid sends this user agent with its tile requests, so it is set before setContent
        // composes the map.
        Configuration.getInstance().userAgentValue = packageName
        // Restore recording state from prefs
        RecordingPrefs.load(this)?.let { RecordingState.update(it) }

        // If launched with a link carrying an id, persist and apply the session id
        intent?.data?.let { uri ->
            val sid = uri.getQueryParameter("id")
            // This step comes after the preference load, so a link's id replaces any saved or
            // generated id; a link without "id" leaves the current session untouched.
            if (sid != null) {
                SessionPrefs.save(this, sid)
                LinkSession.set(sid)
            }
        }

        setContent {
            PiepTheme {
                // The flag is held with remember, not rememberSaveable, so an open setup dialog
                // closes on a configuration change.
                var showSetup by remember { mutableStateOf(false) }

                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    MapScreen(
                        modifier = Modifier.padding(innerPadding),
                        onShowRecording = { showSetup = true },
                        onStopRecording = { stopTrackingService() }
                    )

                    // The overlay is emitted after MapScreen in the same content block, so it
                    // draws over the map and covers it while open.
                    if (showSetup) {
                        // Dim background and center a setup dialog
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0x80000000))
                        ) {
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                tonalElevation = 3.dp,
                                shape = MaterialTheme.shapes.medium
                            ) {
                                // The dialog closes only after the start request is sent;
                                // cancelling just hides it and leaves the service alone.
                                RecordingSetupScreen(
                                    modifier = Modifier.fillMaxWidth(),
                                    onStart = { sessionId, durationMs ->
                                        startTrackingService(sessionId, durationMs)
                                        showSetup = false
                                    },
                                    onCancel = { showSetup = false }
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The exemption prompt is fire-and-forget: the service is started at once without waiting for
     * the user's choice in settings.
     */
    private fun startTrackingService(sessionId: String, durationMs: Long) {
        // Ask user to exempt app from battery optimizations (best-effort)
        try {
            val pm = getSystemService(PowerManager::class.java)
            val pkg = packageName
            if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$pkg")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        } catch (_: Throwable) {}
        // This is reached whether the exemption step was skipped, shown or threw, because every
        // Throwable above is swallowed.
        val intent = Intent(this, TrackingService::class.java).apply {
            action = "eu.cyrilor.piep.action.START"
            putExtra("extra_session_id", sessionId)
            putExtra("extra_duration_ms", durationMs)
        }
        // Called before START so the block set by blockFor in stopTrackingService does not outlive
        // a new recording.
        RecordingState.clearBlock()
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopTrackingService() {
        // If we have persisted recording state, send a STOP command (this will start+stop the service).
        // If nothing is persisted, fall back to a direct stopService.
        if (RecordingPrefs.load(this) != null) {
            val stopIntent = Intent(this, TrackingService::class.java).apply {
                action = "eu.cyrilor.piep.action.STOP"
            }
            ContextCompat.startForegroundService(this, stopIntent)
        } else {
            val stopIntent = Intent(this, TrackingService::class.java).apply {
                action = "eu.cyrilor.piep.action.STOP"
            }
            stopService(stopIntent)
        }
        // The block is set before the prefs and state are cleared, and it applies on both stop
        // paths.
        RecordingState.blockFor(4000)
        RecordingPrefs.clear(this)
        RecordingState.update(null)
    }

    /**
     * This handles links that arrive while the activity already exists, applying the id the same
     * way as onCreate but without reloading the saved id.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { uri ->
            val sid = uri.getQueryParameter("id")
            if (sid != null) {
                SessionPrefs.save(this, sid)
                LinkSession.set(sid)
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    // The preview renders only an empty theme, so it shows no screen content.
    PiepTheme {
    }
}
