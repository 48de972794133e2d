/*
 * Fetches a user's public library, which loadProfile merges with Steam stats, using an empty
 * library when the read fails.
 */
package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.PublicLibraryDto

internal suspend fun libraryCall(api: LumaApi, id: Int): ApiResult<PublicLibraryDto> = api.library(id)
