package tech.bridarix.app.data

/** One game of a merged library (public library plus Steam); [achievements] reads like "12/40". */
data class LibraryGame(
    val title: String,
    val hours: Double,
    val steamAppId: Int?,
    val coverUrl: String?,
    val progress: String? = null,
    val lastPlayedAtEpochMs: Long? = null,
    val achievements: String? = null,
    val isFavorite: Boolean = false,
) {
    /** The last play time in epoch ms, as the screens read it. */
    val lastPlayedMillis: Long? get() = lastPlayedAtEpochMs
}

/** A merged library with its total hours and unlocked achievements. */
data class LibrarySummary(
    val games: List<LibraryGame>,
    val totalHours: Double,
    val achievements: Int,
) {
    val hours: Double get() = totalHours
}
