package tech.bridarix.app.data

import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.FriendRequestDto

/**
 * API failures become null or empty fields; only a missing session or user escapes load as an exception.
 */
object ProfileRepository {

    /**
     * Загружает профиль: все запросы идут параллельно, кадры доступны только себе.
     * Без userId — свой профиль.
     */
    suspend fun load(userId: Int?): Load<ProfileData> =
        Load.Success(loadProfile(userId))

    // Входящие заявки в друзья; при ошибке — пустой список.
    suspend fun incoming(): List<FriendRequestDto> =
        (LumaSession.api.incomingRequests() as? ApiResult.Ok)?.value ?: emptyList()
}
