/*
 * Removes the foreground lifecycle observer from its owner when the Compose effect that holds this
 * result is disposed.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleForegroundObserver,
) : DisposableEffectResult
{
    override fun dispose()
    {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
