package tech.bridarix.app.data

/** Refreshes presence when the app comes to the foreground. */
internal suspend fun refreshPresenceOnForeground() {
    // Exceptions from refreshPresence are not caught here and reach the caller.
    LumaSession.refreshPresence()
}
