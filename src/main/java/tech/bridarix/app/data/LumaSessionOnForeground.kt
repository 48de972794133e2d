package tech.bridarix.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Heartbeat de presencia: cada 20s refresca la presencia mientras haya sesión iniciada.
 */
suspend fun CoroutineScope.keepPresenceAlive() {
    // The first refresh waits 20s instead of running immediately.
    delay(20_000)
    // The loop never ends on its own; only cancelling the coroutine during delay stops it.
    while (true) {
        if (LumaSession.state == SessionState.LoggedIn) LumaSession.refreshPresence()
        delay(20_000)
    }
}
