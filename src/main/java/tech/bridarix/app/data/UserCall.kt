package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.UserDto

/**
 * Own profile skips this request, so ProfileData.user stays null then.
 */
internal suspend fun userCall(isMe: Boolean, api: LumaApi, id: Int): ApiResult<UserDto>? =
    if (isMe) null else api.user(id)
