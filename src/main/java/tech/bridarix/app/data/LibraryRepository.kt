/*
 * Builds lists of candidate image URLs, placing the backend address first, and merges a public
 * library with optional Steam stats into a LibrarySummary. The URL helpers derive addresses from
 * LumaSession.backendUrl or from a URL returned by LumaSession.api.media. merge keeps one game per
 * Steam appId, lets linked Steam data add games, larger hours and missing achievements, fills
 * absent covers, and sums hours and achievements.
 */
package tech.bridarix.app.data

import java.time.OffsetDateTime
import tech.bridarix.app.data.api.PublicLibraryDto
import tech.bridarix.app.data.api.SteamProfileStatsDto

object LibraryRepository {
  fun steamHeader(appId: Int): String = "${LumaSession.backendUrl}/media/steam/$appId/art/header"

  /** Hero-баннер Steam по appId. */
  fun steamHero(appId: Int): String = "${LumaSession.backendUrl}/media/steam/$appId/art/hero"

  /**
   * Returns five candidates for one appId: the backend header, two Steam CDN headers, a capsule
   * image and the backend hero.
   */
  fun headerUrls(appId: Int): List<String> = listOf(
    steamHeader(appId),
    "https://shared.akamai.steamstatic.com/store_item_assets/steam/apps/$appId/header.jpg",
    "https://cdn.cloudflare.steamstatic.com/steam/apps/$appId/header.jpg",
    "https://shared.akamai.steamstatic.com/store_item_assets/steam/apps/$appId/capsule_616x353.jpg",
    steamHero(appId),
  )

  /**
   * Иконка достижения: сначала URL через `LumaSession.api.media`, затем, если он
   * вида `…/media/steam/{appId}/{hash}`, прямые адреса CDN Steam
   * `cdn.cloudflare.steamstatic.com/steamcommunity/public/images/apps/{appId}/{hash}`
   * и `shared.akamai.steamstatic.com/community_assets/images/apps/{appId}/{hash}`.
   */
  fun achievementIconUrls(url: String?): List<String> {
    // A null from media gives an empty list. The regex then requires the URL to end in
    // /media/steam/<digits>/<segment>, with no slash or query in the last segment; otherwise only
    // primary is returned.
    val primary = LumaSession.api.media(url) ?: return emptyList()
    val matched = Regex("""/media/steam/(\d+)/([^/?]+)$""").find(primary)
      ?: return listOf(primary)
    // For example, …/media/steam/570/abc.jpg gives appId 570 and hash abc.jpg.
    val appId = matched.groupValues[1]
    val hash = matched.groupValues[2]
    return listOf(
      primary,
      "https://cdn.cloudflare.steamstatic.com/steamcommunity/public/images/apps/$appId/$hash",
      "https://shared.akamai.steamstatic.com/community_assets/images/apps/$appId/$hash",
    )
  }

  /** Логотип игры по appId. */
  fun steamLogo(appId: Int): String = "${LumaSession.backendUrl}/media/steam/$appId/art/logo"

  fun merge(library: PublicLibraryDto, steam: SteamProfileStatsDto?): LibrarySummary {
    // For example, 3 unlocked of 10 gives "3/10", and a null unlocked count counts as 0. A null or
    // zero total gives null.
    fun achText(unlocked: Int?, total: Int?): String? =
      if (total != null && total > 0) "${unlocked ?: 0}/$total" else null

    // Дедуп по appId: на один appId — одна запись; игры без appId идут отдельным списком.
    val fromPub = HashMap<Int, LibraryGame>()
    // Games without an appId go here. Only these add their unlocked achievements to
    // pubAchievements.
    val loose = ArrayList<LibraryGame>()
    var pubAchievements = 0
    library.games.forEach {
      val g = LibraryGame(
        title = it.title,
        hours = it.hoursPlayed,
        steamAppId = it.steamAppId,
        // Узкая иконка — лишь когда иного баннера нет.
        coverUrl = LumaSession.api.media(it.bannerUrl ?: it.activityBannerUrl ?: it.iconUrl),
        progress = it.progress,
        lastPlayedMillis = parseMillis(it.lastPlayedAt),
        achievements = achText(it.achievementsUnlocked, it.achievementsTotal),
        isFavorite = it.isFavorite,
      )
      val appId = it.steamAppId
      if (appId != null) {
        // На один appId — одна запись, с наибольшими часами.
        val prev = fromPub[appId]
        // Ties keep the entry seen first, since only strictly greater hours replace it.
        if (prev == null || prev.hours < g.hours) { fromPub[appId] = g }
      } else {
        loose += g; pubAchievements += it.achievementsUnlocked ?: 0
      }
    }
    // Привязанный Steam добавляет недостающие игры, большие часы и недостающие ачивки.
    var achievementsUnlocked = 0
    var untrackedHours = 0.0
    // A null or unlinked Steam leaves achievementsUnlocked and untrackedHours at 0.
    if (steam != null && steam.linked) {
      achievementsUnlocked = steam.achievementsUnlocked
      var steamGamesHours = 0.0
      steam.games.forEach { st ->
        val hours = st.playtimeMinutes / 60.0
        steamGamesHours += hours
        val steamAch = achText(st.achievementsUnlocked, st.achievementsTotal)
        val prev = fromPub[st.appId]
        if (prev == null) {
          fromPub[st.appId] = LibraryGame(
            title = st.name,
            hours = hours,
            steamAppId = st.appId,
            coverUrl = null,
            achievements = steamAch,
          )
        } else if (prev.hours < hours) {
          // Steam's hours win when they are larger, but existing achievements text is kept ahead
          // of Steam's.
          fromPub[st.appId] = prev.copy(hours = hours, achievements = prev.achievements ?: steamAch)
        } else if (prev.achievements == null && steamAch != null) {
          fromPub[st.appId] = prev.copy(achievements = steamAch)
        }
      }
      // Часы профиля Steam сверх суммы часов по его играм.
      untrackedHours = (steam.totalMinutes / 60.0 - steamGamesHours).coerceAtLeast(0.0)
    }
    val games = (fromPub.values + loose).map {
      // A cover is filled only for games with an appId but no cover, which includes every game
      // that came from Steam alone.
      if (it.coverUrl != null || it.steamAppId == null) it else it.copy(coverUrl = steamHeader(it.steamAppId))
    }
    val total = games.sumOf { it.hours } + untrackedHours
    return LibrarySummary(
      games = games,
      hours = total,
      achievements = pubAchievements + achievementsUnlocked,
    )
  }

  // ISO-8601 с offset → epochMillis.
  private fun parseMillis(value: String?): Long? =
    if (value.isNullOrBlank()) null
    else runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
}
