package tech.bridarix.app.data

/** Fetches the sparks state from the API. */
internal suspend fun sparksCall() = LumaSession.api.sparks()
