package eu.cyrilor.piep

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs before the activity starts (rule order 0): the app's singletons outlive a test under
 * Robolectric, so each test starts from none, with [permissions] granted.
 */
class FreshAppState(private vararg val permissions: String) : ExternalResource() {
    override fun before() {
        LinkSession.set(null)
        RecordingState.clearBlock()
        RecordingState.update(null)
        TrailStore.clear()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)
    }
}
