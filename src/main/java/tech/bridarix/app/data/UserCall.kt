package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.UserDto

/**
 * Own profile skips this request; loadProfile takes LumaSession.me then.
 */
internal suspend fun userCall(isMe: Boolean, api: LumaApi, id: Int): ApiResult<UserDto>? =
    if (isMe) null else api.user(id)
