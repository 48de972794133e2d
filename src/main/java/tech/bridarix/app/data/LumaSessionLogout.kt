package tech.bridarix.app.data

import tech.bridarix.app.push.PushManager

/**
 * Da de baja el push, cierra la sesión en el backend y limpia el estado local.
 */
suspend fun logoutSession() {
    PushManager.unregister()
    LumaSession.api.logout()
    // Local state is cleared last, so an exception from either earlier call skips the cleanup.
    LumaSession.onLoggedOut()
}
