/*
 * Compose effect result whose dispose step does nothing, for effects without cleanup.
 */
package eu.cyrilor.piep

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable(): DisposableEffectResult
{
    override fun dispose() { }
}
