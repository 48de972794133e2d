package tech.bridarix.app.data

/** Fetches my own profile from the API. */
internal suspend fun meCall() = LumaSession.api.me()
