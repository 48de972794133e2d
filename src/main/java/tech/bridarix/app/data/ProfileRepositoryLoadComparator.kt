package tech.bridarix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.bridarix.app.data.api.ApiResult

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
    ProfileData(
        user = (user.await() as? ApiResult.Ok)?.value,
        // Игры библиотеки — по наигранным часам, по убыванию.
        library = (library.await() as? ApiResult.Ok)?.value?.games.orEmpty().sortedByDescending { it.hours },
        steam = (steam.await() as? ApiResult.Ok)?.value,
        friends = (friends.await() as? ApiResult.Ok)?.value.orEmpty(),
        comments = (comments.await() as? ApiResult.Ok)?.value.orEmpty(),
        ownedFrames = (frames.await() as? ApiResult.Ok)?.value,
    )
}
