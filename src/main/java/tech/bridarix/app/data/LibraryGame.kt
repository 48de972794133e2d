package tech.bridarix.app.data

/** One game of a merged library (public library plus Steam); [achievements] reads like "12/40". */
data class LibraryGame(
    val title: String,
    val hours: Double,
    val steamAppId: Int?,
    val coverUrl: String?,
    val progress: String? = null,
    val lastPlayedMillis: Long? = null,
    val achievements: String? = null,
    val isFavorite: Boolean = false,
)

/** A merged library with its total hours and unlocked achievements. */
data class LibrarySummary(
    val games: List<LibraryGame>,
    val hours: Double,
    val achievements: Int,
)
