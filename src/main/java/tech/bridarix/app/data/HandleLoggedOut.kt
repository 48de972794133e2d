package tech.bridarix.app.data

/** Delega el cierre del estado local en [LumaSession.onLoggedOut]. */
fun handleLoggedOut() {
    // Only clears local state; no backend logout or push unregister happens here.
    LumaSession.onLoggedOut()
}
