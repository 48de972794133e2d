/*
 * Fetches a user's profile comments, and loadProfile turns any result other than Ok into an empty
 * list.
 */
package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.ProfileCommentDto

internal suspend fun commentsCall(api: LumaApi, id: Int): ApiResult<List<ProfileCommentDto>> = api.comments(id)
