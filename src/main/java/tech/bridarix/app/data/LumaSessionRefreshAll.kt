package tech.bridarix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import tech.bridarix.app.data.api.ApiResult

/** One full app sync: profile + sparks + friends + presence. */
internal fun LumaSession.refresh() {
    scope.launch {
        loading = true
        // Cleared up front; only a failed profile read sets it again, so sparks, friends and
        // presence failures stay silent.
        error = null

        // Profile and the social feeds are independent reads, so they are
        // fetched concurrently and applied one after another below.
        val meAsync = async { api.me() }
        val sparksAsync = async { api.sparks() }
        val friendsAsync = async { api.friends() }
        val presenceAsync = async { api.friendsPlaying() }

        val meRes = meAsync.await()
        val sparksRes = sparksAsync.await()
        val friendsRes = friendsAsync.await()
        val presenceRes = presenceAsync.await()

        // If the session was invalidated during the awaits, just stop loading.
        if (state != SessionState.LoggedIn) {
            loading = false
            return@launch
        }

        // A failed profile read leaves me at its previous value, so the per-user sync below still
        // runs for any profile loaded earlier.
        when (meRes) {
            is ApiResult.Ok -> {
                me = meRes.value.profile
                twoFactorOn = meRes.value.totpEnabled
            }
            is ApiResult.Fail -> error = meRes.message
        }

        // Per-user sync runs separately on the session scope so it does not
        // hold up the social feeds.
        me?.id?.let { uid -> scope.launch { loadMine(uid) } }

        sparksRes.let { if (it is ApiResult.Ok) sparks = it.value }

        // Presence is joined against the freshly fetched friend list held in
        // a local, and the combined state is assigned once below.
        val fetchedFriends = friendsRes.let {
            // On failure the previous friends stay, and presence is joined against them, as in
            // refreshPresence.
            if (it is ApiResult.Ok) { friends = it.value; it.value } else friends
        }
        val fetchedPlaying = presenceRes.let {
            if (it is ApiResult.Ok) it.value else emptyList()
        }
        friendsPlaying = joinPlaying(fetchedFriends, fetchedPlaying)

        loading = false
    }
}
