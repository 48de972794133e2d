package tech.bridarix.app.data

/** Where the sign-in stands: a saved session being restored, signed out, or signed in. */
enum class SessionState { Restoring, LoggedOut, LoggedIn }
