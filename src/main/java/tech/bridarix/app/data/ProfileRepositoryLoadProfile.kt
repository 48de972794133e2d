package tech.bridarix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.PublicLibraryDto
import tech.bridarix.app.data.catalog.ProfileLevel

internal suspend fun ProfileRepository.loadProfile(userId: Int?): ProfileData = coroutineScope {
    val api = LumaSession.api
    val me = LumaSession.session.meId()
    // An explicit userId wins, else one's own id; with neither, this throws.
    val id = userId ?: me ?: error("Нет активной сессии")
    // Passing one's own id explicitly also counts as isMe.
    val isMe = id == me

    // All six requests start before any await; a thrown exception cancels the rest.
    val user = async { userCall(isMe, api, id) }
    val library = async { libraryCall(api, id) }
    val steam = async { steamCall(api, id) }
    val friends = async { friendsCall(api, id) }
    val comments = async { commentsCall(api, id) }
    val frames = async { framesCall(isMe, api) }
    val steamStats = (steam.await() as? ApiResult.Ok)?.value
    // The public library and Steam are merged as for one's own library; a failed read counts as empty.
    val summary = LibraryRepository.merge((library.await() as? ApiResult.Ok)?.value ?: PublicLibraryDto(), steamStats)
    ProfileData(
        // One's own profile is the session's user; another user's profile without its user fails.
        user = (if (isMe) LumaSession.me else (user.await() as? ApiResult.Ok)?.value) ?: error("Профиль не загрузился"),
        isMe = isMe,
        level = ProfileLevel.fromHours(summary.hours),
        games = summary.games.size,
        achievements = summary.achievements,
        // Игры библиотеки — по наигранным часам, по убыванию.
        topGames = summary.games.sortedByDescending { it.hours },
        steamLinked = steamStats?.linked == true,
        friends = (friends.await() as? ApiResult.Ok)?.value.orEmpty(),
        comments = (comments.await() as? ApiResult.Ok)?.value.orEmpty(),
        owned = (frames.await() as? ApiResult.Ok)?.value?.frames.orEmpty(),
    )
}
