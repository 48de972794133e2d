/*
 * Asks for owned frames only on one's own profile; the null returned otherwise becomes an empty
 * list in loadProfile.
 */
package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.OwnedFramesDto

internal suspend fun framesCall(isMe: Boolean, api: LumaApi): ApiResult<OwnedFramesDto>? =
    if (isMe) api.myFrames() else null
