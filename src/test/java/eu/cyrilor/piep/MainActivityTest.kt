/*
 * Runs MainActivity under Robolectric. It covers first-launch session creation, join links at
 * launch and later, reloading the saved session after process death, and the setup dialog starting
 * TrackingService with the filtered id and chosen length.
 */
package eu.cyrilor.piep

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so it is applied before the compose rule launches the
     * activity.
     */
    @get:Rule(order = 0)
    val fresh = FreshAppState()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchMakesAndSavesASessionIdAndShowsTheMap() {
        val sid = SessionPrefs.load(compose.activity)!!
        // A first launch generates a 10-character id and both saves and publishes it.
        assertEquals(10, sid.length)
        assertEquals(sid, LinkSession.sessionId.value)
        compose.onNodeWithText("Record").assertExists()
    }

    @Test
    fun linkIdIsAppliedAtLaunchAndLater() {
        val link = { id: String -> Intent(Intent.ACTION_VIEW, Uri.parse("piep://join?id=$id")) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("atLaunch")).setup()
        assertEquals("atLaunch", LinkSession.sessionId.value)
        assertEquals("atLaunch", SessionPrefs.load(controller.get()))
        // Delivers the second link through onNewIntent to the running activity.
        controller.newIntent(link("later"))
        assertEquals("later", LinkSession.sessionId.value)
        assertEquals("later", SessionPrefs.load(controller.get()))
    }

    @Test
    fun recreationAfterTheProcessWasKilledReloadsTheSavedSession() {
        SessionPrefs.save(compose.activity, "kept")
        // Clears the in-memory session, then passes a saved-instance Bundle as after process
        // death, so only the prefs can restore it.
        LinkSession.set(null)
        Robolectric.buildActivity(MainActivity::class.java).setup(Bundle())
        assertEquals("kept", LinkSession.sessionId.value)
    }

    @Test
    fun setupDialogStartsRecordingWithTheFilteredIdAndChosenLength() {
        compose.onNodeWithText("Record").performClick()
        // The dash and space are dropped, so "ab-c 12" becomes "abc12" and is saved at once.
        compose.onNodeWithText("Session ID").performTextReplacement("ab-c 12")
        assertEquals("abc12", SessionPrefs.load(compose.activity))
        // The default length is 60 min; choosing 30 min relabels the button.
        compose.onNodeWithText("Length: 60 min").performClick()
        compose.onNodeWithText("30 min").performClick()
        compose.onNodeWithText("Length: 30 min").assertExists()
        compose.onNodeWithText("Start recording").performClick()

        val started = shadowOf(compose.activity.application).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component!!.className)
        assertEquals("eu.cyrilor.piep.action.START", started.action)
        assertEquals("abc12", started.getStringExtra("extra_session_id"))
        // 30 min is 1_800_000 ms.
        assertEquals(30 * 60_000L, started.getLongExtra("extra_duration_ms", 0))
        compose.onNodeWithText("Start recording").assertDoesNotExist()

        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Start recording").assertDoesNotExist()
        // Robolectric removes each started service from its queue when read, so null means Cancel
        // started nothing.
        assertNull(shadowOf(compose.activity.application).nextStartedService)
    }
}
