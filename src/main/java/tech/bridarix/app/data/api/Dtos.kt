package tech.bridarix.app.data.api

import kotlinx.serialization.Serializable

// Wire types of the backend. Field names are the JSON names; every field has a default, so a
// field the server leaves out does not break decoding.

/** A user's public profile with its cosmetics. */
@Serializable
data class UserDto(
    val id: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val bio: String = "",
    val avatarUrl: String? = null,
    val bannerUrl: String? = null,
    val avatarFrameId: String = "",
    val accentId: String = "",
    val bannerSetId: String = "",
    val nickStyle: String = "",
    val badgeId: String = "",
)

/** `GET /api/me`: my profile and whether two-factor sign-in is on. */
@Serializable
data class MeDto(
    val profile: UserDto = UserDto(),
    val totpEnabled: Boolean = false,
)

/** Sign-in and refresh answer: the token pair, the access token's lifetime in seconds, my id. */
@Serializable
data class TokenDto(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresIn: Long = 0,
    val userId: Int = 0,
)

/** Sparks balance, the daily streak and the weekly and play goals. */
@Serializable
data class SparksState(
    val balance: Int = 0,
    val streak: Int = 0,
    val nextDaily: Int = 0,
    val dailyClaimed: Boolean = false,
    val weekDays: Int = 0,
    val weekNeed: Int = 0,
    val weeklyClaimed: Boolean = false,
    val weeklyAmount: Int = 0,
    val playToday: Int = 0,
    val playCap: Int = 0,
)

/** `POST /api/sparks/daily`: sparks granted and the state after the claim. */
@Serializable
data class DailyClaimDto(
    val amount: Int = 0,
    val sparks: SparksState = SparksState(),
)

/** A friend in a game right now; [startedAt] is ISO-8601 with offset. */
@Serializable
data class PlayingDto(
    val userId: Int = 0,
    val game: String = "",
    val steamAppId: Int? = null,
    val startedAt: String? = null,
)

/** A user's public game library. */
@Serializable
data class PublicLibraryDto(
    val games: List<PublicGameDto> = emptyList(),
)

/** One game of a public library; [lastPlayedAt] is ISO-8601 with offset. */
@Serializable
data class PublicGameDto(
    val title: String = "",
    val hoursPlayed: Double = 0.0,
    val steamAppId: Int? = null,
    val bannerUrl: String? = null,
    val activityBannerUrl: String? = null,
    val iconUrl: String? = null,
    val progress: String? = null,
    val lastPlayedAt: String? = null,
    val achievementsUnlocked: Int? = null,
    val achievementsTotal: Int? = null,
    val isFavorite: Boolean = false,
)

/** A user's linked Steam profile totals and games. */
@Serializable
data class SteamProfileStatsDto(
    val linked: Boolean = false,
    val achievementsUnlocked: Int = 0,
    val totalMinutes: Long = 0,
    val games: List<SteamGameDto> = emptyList(),
)

@Serializable
data class SteamGameDto(
    val appId: Int = 0,
    val name: String = "",
    val playtimeMinutes: Long = 0,
    val achievementsUnlocked: Int? = null,
    val achievementsTotal: Int? = null,
)

/** One Steam achievement of a user's game; [unlockedAt] is ISO-8601, null while locked. */
@Serializable
data class SteamAchievementDto(
    val apiName: String = "",
    val name: String = "",
    val description: String = "",
    val iconUrl: String? = null,
    val achieved: Boolean = false,
    val unlockedAt: String? = null,
)

/** A post on a profile wall. */
@Serializable
data class ProfileCommentDto(
    val id: Int = 0,
    val authorUserId: Int = 0,
    val authorNickname: String = "",
    val authorAvatarUrl: String? = null,
    val authorFrameId: String? = null,
    val authorNickStyle: String? = null,
    val text: String = "",
    val createdAt: String = "",
)

/** The shop items I own: frame ids, cosmetic-set ids and `nick_<key>` ids. */
@Serializable
data class OwnedFramesDto(
    val frames: List<String> = emptyList(),
)

/** An incoming friend request. */
@Serializable
data class FriendRequestDto(
    val id: Int = 0,
    val fromUserId: Int = 0,
    val fromNickname: String = "",
    val fromAvatarUrl: String? = null,
)

/** A signed-in device; the times are ISO-8601 with offset. */
@Serializable
data class SessionDto(
    val id: String = "",
    val isCurrent: Boolean = false,
    val platform: String = "",
    val deviceName: String = "",
    val lastActiveAt: String = "",
    val startedAt: String = "",
    val ip: String = "",
)

/** Whether a new sign-in must be approved on this phone, and whether this device may approve. */
@Serializable
data class LoginApprovalSettingDto(
    val enabled: Boolean = false,
    val canApprove: Boolean = false,
)

/** A sign-in waiting for approval on this phone. */
@Serializable
data class PendingApprovalDto(
    val key: String = "",
    val deviceName: String = "",
)

/** The device asking to sign in through a QR token, a typed code or an approval key. */
@Serializable
data class QrInfoDto(
    val deviceName: String = "",
)

/** `POST /api/sessions/revoke-others`: how many sessions ended. */
@Serializable
data class RevokedDto(
    val revoked: Int = 0,
)

/** Push kinds the user turned off. */
@Serializable
data class PushSettingsDto(
    val off: List<String>? = null,
)

/** `POST /api/push/test`: how many of my devices the test push went to. */
@Serializable
data class PushTestDto(
    val devices: Int = 0,
)

/** A push as the hub delivers it. */
@Serializable
data class PushMessageDto(
    val type: String = "",
    val title: String = "",
    val body: String = "",
    val link: String = "",
    val tag: String = "",
)

/** `PUT /api/me/appearance`: the chosen cosmetics. */
@Serializable
data class UpdateAppearanceRequest(
    val frameId: String,
    val accentId: String,
    val bannerSetId: String,
    val nickStyle: String,
    val badgeId: String,
)
