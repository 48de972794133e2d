package tech.bridarix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.bridarix.app.data.api.ApiResult

/**
 * Refresh the friends LIST + presence overlay from the server.
 * Lighter than [refresh]: sparks and profile are not re-pulled.
 *
 * Failures are non-fatal: we keep the last-good data rather than
 * surfacing an error.
 */
internal suspend fun LumaSession.refreshPresence() {
    // coroutineScope returns only after both reads finish; an exception from either cancels the
    // other and reaches the caller.
    coroutineScope {
        // As in [refresh]: friends + presence are independent reads,
        // fetch concurrently then apply.
        val friendsAsync = async { api.friends() }
        val playingAsync = async { api.friendsPlaying() }
        val friendsRes = friendsAsync.await()
        val playingRes = playingAsync.await()
        // Bail if we logged out mid-await — don't write to a wiped session.
        if (state != SessionState.LoggedIn) return@coroutineScope
        // Compute the joined list from the fetched results in one pass,
        // then assign each state once.
        val joinedFriends = when (friendsRes) {
            is ApiResult.Ok -> { friends = friendsRes.value; friendsRes.value }
            is ApiResult.Fail -> friends
        }
        // A failed presence read leaves friendsPlaying as it was, even when friends was just
        // replaced.
        when (playingRes) {
            is ApiResult.Ok -> friendsPlaying =
                joinPlaying(joinedFriends, playingRes.value)
            is ApiResult.Fail -> Unit
        }
    }
}
