package eu.cyrilor.piep

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs before the activity starts (rule order 0): the app's singletons outlive a test under
 * Robolectric, so each test starts from none, with [permissions] granted and device id dev1.
 */
class FreshAppState(private vararg val permissions: String) : ExternalResource() {
    override fun before() {
        LinkSession.set(null)
        RecordingState.clearBlock()
        RecordingState.update(null)
        TrailStore.clear()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*permissions)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
    }
}
