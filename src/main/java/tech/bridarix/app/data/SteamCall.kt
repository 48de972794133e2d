/*
 * Fetches a user's Steam stats, which loadProfile feeds into the merged library summary and the
 * Steam-linked flag.
 */
package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.SteamProfileStatsDto

internal suspend fun steamCall(api: LumaApi, id: Int): ApiResult<SteamProfileStatsDto> = api.steamStats(id)
