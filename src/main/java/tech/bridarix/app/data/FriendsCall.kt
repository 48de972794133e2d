package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.UserDto

/** Fetches the friends list from the API. */
internal suspend fun friendsCall() = LumaSession.api.friends()

/**
 * Runs alongside the other profile calls; failure yields no friends.
 */
internal suspend fun friendsCall(api: LumaApi, id: Int): ApiResult<List<UserDto>> = api.friendsOf(id)
