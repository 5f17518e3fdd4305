/*
 * Mirrors lifecycle resume and pause into a shared Compose flag, so isForeground is true only
 * between onResume and the next onPause.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleForegroundObserver(
    private val isForeground: MutableState<Boolean>,
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        isForeground.value = true
    }

    override fun onPause(owner: LifecycleOwner) {
        isForeground.value = false
    }
}
