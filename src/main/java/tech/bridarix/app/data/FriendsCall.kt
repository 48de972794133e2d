package tech.bridarix.app.data

/** Fetches the friends list from the API. */
internal suspend fun friendsCall() = LumaSession.api.friends()
