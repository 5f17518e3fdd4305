package eu.cyrilor.piep

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp [-Dpiep.link=piep://join?id=abc]` launches
 * MainActivity against the server at the app's default address (start `java stubs/PiepServer.java`
 * first), lets it run a few seconds, writes the screen to target/screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val fresh = FreshAppState(Manifest.permission.ACCESS_FINE_LOCATION)

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("piep.link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(30) {
                compose.mainClock.advanceTimeBy(200)
                compose.waitForIdle()
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            println("piep session ${LinkSession.sessionId.value}; the screen shows: ${texts.joinToString(" | ")}")
            println("screen written to target/screen.png")
        }
    }
}
