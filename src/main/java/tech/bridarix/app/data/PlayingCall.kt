package tech.bridarix.app.data

/** Fetches what friends are playing now. */
internal suspend fun playingCall() = LumaSession.api.friendsPlaying()
