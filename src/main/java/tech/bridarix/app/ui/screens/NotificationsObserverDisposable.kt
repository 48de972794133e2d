/*
 * Removes the observer from its lifecycle when the Compose effect that returned this result leaves
 * composition.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class NotificationsObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
                lifecycle.removeObserver(observer)
        }

}
