package tech.bridarix.app.ui

import tech.bridarix.app.push.PushManager

/**
 * Stoesst den Abgleich ueber [PushManager] an, sobald ein Nutzer angemeldet ist.
 */
internal suspend fun syncPushManager() {
    // Suspends until the sync returns; any exception propagates to the caller.
    PushManager.sync()
}
