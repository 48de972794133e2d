package tech.bridarix.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.PlayingDto
import tech.bridarix.app.data.api.ProfileCommentDto
import tech.bridarix.app.data.api.SessionStore
import tech.bridarix.app.data.api.SparksState
import tech.bridarix.app.data.api.UserDto
import tech.bridarix.app.data.images.RemoteImages

/**
 * The app's session: the API client, the sign-in state and the signed-in user's data, held as
 * Compose state so screens follow it. [init] runs once per process (activity and push service).
 */
object LumaSession {
    /** Backend API (`/api/...`) and media (`/media/...`). */
    var backendUrl: String = "https://app-backend.example"
        private set
    /** Push hub (`/hubs/social`). */
    var pushHubUrl: String = "https://push-hub.example"
        private set
    /** City page (`/city/index.html`) and its media base. */
    var cityUrl: String = "https://city-game.example"
        private set

    lateinit var api: LumaApi
        private set
    /** The stored tokens and my user id. */
    lateinit var session: SessionStore
        private set

    /** App-lifetime scope for session work. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var state by mutableStateOf(SessionState.Restoring)
    var me by mutableStateOf<UserDto?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var twoFactorOn by mutableStateOf(false)
    var sparks by mutableStateOf<SparksState?>(null)
    var friends by mutableStateOf<List<UserDto>>(emptyList())
    var friendsPlaying by mutableStateOf<List<FriendNow>>(emptyList())
    var myLibrary by mutableStateOf<LibrarySummary?>(null)
    var myWall by mutableStateOf<List<ProfileCommentDto>>(emptyList())

    private var app: Context? = null

    /**
     * Reads the base address (preferences "luma_settings", key "base_url"; the named hosts when
     * unset), builds the API client and restores a saved sign-in. Later calls with the same
     * application do nothing.
     */
    @Synchronized
    fun init(context: Context) {
        if (app === context.applicationContext) return
        val app = context.applicationContext.also { this.app = it }
        val base = app.getSharedPreferences("luma_settings", Context.MODE_PRIVATE)
            .getString("base_url", null)?.trimEnd('/')
        backendUrl = base ?: "https://app-backend.example"
        pushHubUrl = base ?: "https://push-hub.example"
        cityUrl = base ?: "https://city-game.example"
        session = SessionStore(app)
        // A refused token refresh means the session ended on the server: sign out here too.
        api = LumaApi(backendUrl, session) { scope.launch { onLoggedOut() } }
        RemoteImages.init(app)
        // A new application (a test's) starts from no user data.
        clearUserData()
        if (api.isLoggedIn()) {
            state = SessionState.LoggedIn
            refresh()
        } else {
            state = SessionState.LoggedOut
        }
    }

    /** Clears the stored tokens and everything of the signed-in user. */
    fun onLoggedOut() {
        session.clear()
        clearUserData()
        state = SessionState.LoggedOut
    }

    private fun clearUserData() {
        me = null
        sparks = null
        friends = emptyList()
        friendsPlaying = emptyList()
        myLibrary = null
        myWall = emptyList()
        twoFactorOn = false
        error = null
        loading = false
    }

    /** Re-reads the sparks; a failure keeps the old value. */
    suspend fun refreshSparks() {
        (api.sparks() as? ApiResult.Ok)?.let { sparks = it.value }
    }

    /** Re-reads my profile after an edit; a failure keeps the old one. */
    suspend fun reloadMe() {
        (api.me() as? ApiResult.Ok)?.let {
            me = it.value.profile
            twoFactorOn = it.value.totpEnabled
        }
    }

    /** Claims the daily sparks and returns the message to show; a refusal throws with the server's message. */
    suspend fun claimDaily(): String = when (val r = api.claimDaily()) {
        is ApiResult.Ok -> {
            sparks = r.value.sparks
            "+${r.value.amount} искр"
        }
        is ApiResult.Fail -> throw IllegalStateException(r.message)
    }

    private val avatarColors = listOf(
        Color(0xFF3D5A99), Color(0xFF8E3B5E), Color(0xFF2E7D5B), Color(0xFF6A4C9C),
        Color(0xFF9C4A3A), Color(0xFF9A6B1F), Color(0xFF2B7A8C), Color(0xFF5A6374),
    )

    /** A stable fallback avatar colour per user. */
    fun avatarColorFor(userId: Int): Color = avatarColors[Math.floorMod(userId, avatarColors.size)]

    /** Loads my library (public plus Steam) and my wall; the body is the top-level [loadMine]. */
    suspend fun loadMine(id: Int) = tech.bridarix.app.data.loadMine(id)

    /** Friends in a game now, in the server's order; presence of anyone not in [friends] is dropped. */
    fun joinPlaying(friends: List<UserDto>, playing: List<PlayingDto>): List<FriendNow> {
        val byId = friends.associateBy { it.id }
        return playing.mapNotNull { p ->
            val u = byId[p.userId] ?: return@mapNotNull null
            FriendNow(
                id = u.id,
                nickname = u.nickname,
                game = p.game,
                steamAppId = p.steamAppId,
                avatarColor = avatarColorFor(u.id),
                sinceMillis = p.startedAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() },
            )
        }
    }
}
