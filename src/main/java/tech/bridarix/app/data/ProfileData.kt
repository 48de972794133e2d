/*
 * Immutable bundle of one user's profile: their record, level, game and achievement counts, top
 * library games, friends, comments and owned entries, plus own-profile and Steam-link flags.
 */
package tech.bridarix.app.data

import tech.bridarix.app.data.api.ProfileCommentDto
import tech.bridarix.app.data.api.UserDto
import tech.bridarix.app.data.catalog.LevelInfo

data class ProfileData(
    val user: UserDto,
    val isMe: Boolean,
    val level: LevelInfo,
    val games: Int,
    val achievements: Int,
    val topGames: List<LibraryGame>,
    val steamLinked: Boolean,
    val friends: List<UserDto>,
    val comments: List<ProfileCommentDto>,
    val owned: List<String>,
)
