/*
 * Wraps the given content in MaterialTheme with a light colour scheme built from the app's colour
 * resources.
 */
package eu.cyrilor.piep.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import eu.cyrilor.piep.R

/** The app's Material 3 theme, from the colours in res/values/colors.xml. */
@Composable
fun PiepTheme(content: @Composable () -> Unit) {
    // Roles not set here, such as background, surface and error, keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            onPrimary = colorResource(R.color.white),
            primaryContainer = colorResource(R.color.purple_200),
            secondary = colorResource(R.color.teal_700),
            onSecondary = colorResource(R.color.white),
            secondaryContainer = colorResource(R.color.teal_200),
            tertiary = colorResource(R.color.purple_700),
            onBackground = colorResource(R.color.black),
            onSurface = colorResource(R.color.black),
        ),
        content = content
    )
}
