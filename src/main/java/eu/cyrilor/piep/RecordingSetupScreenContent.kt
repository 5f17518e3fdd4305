/*
 * Builds a Compose screen for setting up a recording. RecordingSetupScreen creates and remembers
 * all state (session id, display name, chosen duration, menu-open flag, notification permission
 * flag) plus a permission launcher. It hands these to RecordingSetupScreenContent, which draws the
 * fields and buttons and writes edits straight back into those MutableState holders, so the values
 * survive recomposition in the caller's remember slots. Each edit to the id or name is saved to
 * SessionPrefs or NamePrefs at once, and the id is also pushed to LinkSession. Start saves both
 * again and calls onStart with the id and the chosen option's millis.
 */
package eu.cyrilor.piep

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.text.take

/**
 * Implements the composable PaddingValues-to-Unit function type, so an instance can be called like
 * a content lambda; it owns no state, and every mutable value belongs to the caller.
 */
private class RecordingSetupScreenContent(
    private val modifier: Modifier,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val onStart: (String, Long) -> Unit,
    private val onCancel: () -> Unit,
    private val sessionId: MutableState<String>,
    private val displayName: MutableState<String>,
    private val expanded: MutableState<Boolean>,
    private val selected: MutableState<TimeOption>,
    private val timeOptions: List<TimeOption>,
    private val hasNotifPerm: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Session ID with generate button
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = sessionId.value,
                    onValueChange = {
                        sessionId.value = it.filter { ch -> ch.isLetterOrDigit() }.take(24)
                        SessionPrefs.save(context, sessionId.value)
                        LinkSession.set(sessionId.value)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Session ID") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                )
                // Keyed on context, so the lambda is rebuilt only when the context changes; it
                // still sees the latest state because it captures the sessionId holder, not its
                // value.
                val generate = remember(context) {
                    {
                        val s = generateSessionId()
                        sessionId.value = s
                        SessionPrefs.save(context, s)
                        LinkSession.set(s)
                    }
                }
                IconButton(onClick = generate, modifier = Modifier
                    .padding(start = 8.dp)
                    .widthIn(min = 48.dp)
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "Create new session id")
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Display name
            OutlinedTextField(
                value = displayName.value,
                onValueChange = {
                    displayName.value = it.take(40)
                    NamePrefs.save(context, displayName.value)
                },
                label = { Text("Display name") }
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Duration choice
            Box(contentAlignment = Alignment.TopStart) {
                Button(onClick = { expanded.value = !expanded.value }) {
                    // An option whose minutes is null is labelled "Ad hoc" instead of "N min".
                    val label = selected.value.minutes?.let { "$it min" } ?: "Ad hoc"
                    Text("Length: $label")
                }

                DropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false }
                ) {
                    // The entry equal to the current selection gets a check mark, and choosing any
                    // entry also closes the menu.
                    timeOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label + if (option == selected.value) " ✓" else "") },
                            onClick = {
                                selected.value = option
                                expanded.value = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Start: asks for the notification permission if missing, saves the inputs and starts
            val launchPermission = remember(permissionLauncher, context, onStart) {
                {
                    // The permission request is only launched, not awaited, so onStart runs in the
                    // same click whatever the user answers; hasNotifPerm changes later, through
                    // the launcher callback.
                    if (!hasNotifPerm.value) {
                        permissionLauncher.launch(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS))
                    }
                    // Saving again here matters when the id came from the LinkSession fallback and
                    // was never edited, because nothing has persisted it yet.
                    SessionPrefs.save(context, sessionId.value)
                    NamePrefs.save(context, displayName.value)
                    onStart(sessionId.value, selected.value.millis)
                }
            }
            Button(onClick = launchPermission) {
                Text("Start recording")
            }

            Spacer(modifier = Modifier.height(8.dp))
            Button(onClick = onCancel) {
                Text("Cancel")
            }
        }
    }
}

/**
 * The recording setup dialog: holds the state that RecordingSetupScreenContent reads and writes.
 */
@Composable
fun RecordingSetupScreen(
    modifier: Modifier,
    onStart: (String, Long) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // Checked once, at first composition; after that only the launcher callback updates it, so a
    // grant made outside this screen is not noticed here.
    val hasNotifPerm = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        hasNotifPerm.value = granted[android.Manifest.permission.POST_NOTIFICATIONS] == true
    }
    val sessionId = remember {
        // A stored id wins; without one, the id currently held by LinkSession is used, or an empty
        // string if that is null too.
        mutableStateOf(SessionPrefs.load(context) ?: LinkSession.sessionId.value.orEmpty())
    }
    val displayName = remember { mutableStateOf(NamePrefs.load(context).orEmpty()) }
    // Durations are in milliseconds; for example "2 h" is 2 × 60 × 60,000 = 7,200,000. "Ad hoc"
    // carries -1 instead of a length.
    val timeOptions = remember {
        listOf(
            TimeOption("15 min", 15 * 60_000L),
            TimeOption("30 min", 30 * 60_000L),
            TimeOption("1 h", 60 * 60_000L),
            TimeOption("2 h", 2 * 60 * 60_000L),
            TimeOption("4 h", 4 * 60 * 60_000L),
            TimeOption("Ad hoc", -1L)
        )
    }
    // Index 2 makes "1 h" (3,600,000 ms) the default choice.
    val selected = remember { mutableStateOf(timeOptions[2]) }
    val expanded = remember { mutableStateOf(false) }
    // A new content object is built on every recomposition and called at once with zero padding;
    // the state it reads stays stable because the remembered holders are passed in.
    RecordingSetupScreenContent(
        modifier,
        context,
        permissionLauncher,
        onStart,
        onCancel,
        sessionId,
        displayName,
        expanded,
        selected,
        timeOptions,
        hasNotifPerm
    )(PaddingValues(0.dp))
}
