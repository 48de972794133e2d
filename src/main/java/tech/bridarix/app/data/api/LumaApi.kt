package tech.bridarix.app.data.api

import android.os.Build
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's HTTP client for its backend at [baseUrl] (API under `/api/...`, media under
 * `/media/...`). JSON in and out; every call sends `Authorization: Bearer <access token>`.
 *
 * A 401 refreshes the token once and repeats the call; a refused refresh signs the user out
 * (tokens cleared, then [onSessionLost]). No answer gives `Fail(message, "offline", 0)`; a non-2xx
 * answer gives `Fail` with the server's `{"message", "code"}` and the HTTP status.
 */
class LumaApi(
    private val baseUrl: String,
    private val store: SessionStore,
    private val onSessionLost: () -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient()
    private val refreshLock = Mutex()

    // ── Sign-in and tokens ──

    /** `POST /api/auth/login` `{"login","password","deviceName","platform":"android"}` → [TokenDto]; stores the tokens. */
    suspend fun login(login: String, password: String): ApiResult<Unit> {
        val body = buildJsonObject {
            put("login", login); put("password", password)
            put("deviceName", Build.MODEL ?: "Android"); put("platform", "android")
        }
        return when (val r = call("POST", "/api/auth/login", body, auth = false) { decode<TokenDto>(it) }) {
            is ApiResult.Ok -> { store.save(r.value); ApiResult.Ok(Unit) }
            is ApiResult.Fail -> r
        }
    }

    /**
     * The access token, refreshed first when [force] is set or it has expired
     * (`POST /api/auth/refresh` `{"refreshToken"}` → [TokenDto]). Null when signed out, or when the
     * refresh got no answer.
     */
    suspend fun accessToken(force: Boolean): String? = withContext(Dispatchers.IO) {
        val token = store.accessToken ?: return@withContext null
        if (!force && System.currentTimeMillis() < store.expiresAt - 30_000) return@withContext token
        try { refreshAfter(token) } catch (e: IOException) { null }
    }

    /** True while a session (a refresh token) is stored. */
    fun isLoggedIn(): Boolean = store.refreshToken != null

    /** `POST /api/auth/logout` `{"refreshToken"}` (answer ignored), then the tokens are cleared. */
    suspend fun logout() {
        val refresh = store.refreshToken
        if (refresh != null) call("POST", "/api/auth/logout", buildJsonObject { put("refreshToken", refresh) }) { }
        store.clear()
    }

    /** Makes a `/media/...` path absolute against the backend; absolute URLs stay; null for null or blank. */
    fun media(url: String?): String? = when {
        url.isNullOrBlank() -> null
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("/") -> baseUrl + url
        else -> "$baseUrl/$url"
    }

    // ── Me, users, friends ──

    /** `GET /api/me` → [MeDto]. */
    suspend fun me() = get<MeDto>("/api/me")

    /** `GET /api/users/{id}` → [UserDto]. */
    suspend fun user(id: Int) = get<UserDto>("/api/users/$id")

    /** `GET /api/users/search?q={q}` → `[UserDto]`. */
    suspend fun searchUsers(q: String) = get<List<UserDto>>("/api/users/search?q=" + java.net.URLEncoder.encode(q, "UTF-8"))

    /** `GET /api/friends` → `[UserDto]` (my friends). */
    suspend fun friends() = get<List<UserDto>>("/api/friends")

    /** `GET /api/friends/playing` → `[PlayingDto]` (my friends in a game now). */
    suspend fun friendsPlaying() = get<List<PlayingDto>>("/api/friends/playing")

    /** `GET /api/users/{id}/friends` → `[UserDto]`. */
    suspend fun friendsOf(id: Int) = get<List<UserDto>>("/api/users/$id/friends")

    /** `GET /api/friends/requests` → `[FriendRequestDto]` (incoming). */
    suspend fun incomingRequests() = get<List<FriendRequestDto>>("/api/friends/requests")

    /** `POST /api/friends/requests` `{"userId"}`. */
    suspend fun sendFriendRequest(userId: Int) =
        post("/api/friends/requests", buildJsonObject { put("userId", userId) })

    /** `POST /api/friends/requests/{id}/accept`. */
    suspend fun acceptRequest(id: Int) = post("/api/friends/requests/$id/accept")

    /** `POST /api/friends/requests/{id}/decline`. */
    suspend fun declineRequest(id: Int) = post("/api/friends/requests/$id/decline")

    // ── Libraries, Steam, walls ──

    /** `GET /api/users/{id}/library` → [PublicLibraryDto]. */
    suspend fun library(id: Int) = get<PublicLibraryDto>("/api/users/$id/library")

    /** `GET /api/users/{id}/steam` → [SteamProfileStatsDto]. */
    suspend fun steamStats(id: Int) = get<SteamProfileStatsDto>("/api/users/$id/steam")

    /** `GET /api/users/{id}/steam/{appId}/achievements` → `[SteamAchievementDto]`. */
    suspend fun steamAchievements(id: Int, appId: Int) =
        get<List<SteamAchievementDto>>("/api/users/$id/steam/$appId/achievements")

    /** `GET /api/users/{id}/comments` → `[ProfileCommentDto]` (the wall, newest first). */
    suspend fun comments(id: Int) = get<List<ProfileCommentDto>>("/api/users/$id/comments")

    // ── My profile ──

    /** `GET /api/me/frames` → [OwnedFramesDto]. */
    suspend fun myFrames() = get<OwnedFramesDto>("/api/me/frames")

    /** `PUT /api/me/profile` `{"nickname","bio"}`. */
    suspend fun updateProfile(nickname: String, bio: String) =
        send("PUT", "/api/me/profile", buildJsonObject { put("nickname", nickname); put("bio", bio) })

    /** `PUT /api/me/appearance` `{"frameId","accentId","bannerSetId","nickStyle","badgeId"}`. */
    suspend fun updateAppearance(req: UpdateAppearanceRequest) =
        send("PUT", "/api/me/appearance", json.encodeToJsonElement(UpdateAppearanceRequest.serializer(), req))

    /** `PUT /api/me/avatar` or `PUT /api/me/banner`, body the image bytes with `Content-Type: {mime}`. */
    suspend fun uploadImage(banner: Boolean, bytes: ByteArray, mime: String): ApiResult<Unit> =
        call("PUT", imagePath(banner), bytes.toRequestBody(mime.toMediaType())) { }

    /** `DELETE /api/me/avatar` or `DELETE /api/me/banner`. */
    suspend fun removeImage(banner: Boolean) = send("DELETE", imagePath(banner))

    private fun imagePath(banner: Boolean) = if (banner) "/api/me/banner" else "/api/me/avatar"

    // ── Sparks and the city ──

    /** `GET /api/sparks` → [SparksState]. */
    suspend fun sparks() = get<SparksState>("/api/sparks")

    /** `POST /api/sparks/daily` → [DailyClaimDto]; a second claim the same day is refused. */
    suspend fun claimDaily() = call("POST", "/api/sparks/daily", null) { decode<DailyClaimDto>(it) }

    /** The city page's own calls: `GET` or `POST` [path] (`/api/city/...`, `/api/sparks...`), body [body]; → the answer's JSON (JSON null when empty). */
    suspend fun cityRequest(post: Boolean, path: String, body: JsonElement?): ApiResult<JsonElement> =
        call(if (post) "POST" else "GET", path, body?.let { jsonBody(it) }) {
            if (it.isBlank()) JsonNull else json.parseToJsonElement(it)
        }

    // ── Devices and sign-in approval ──

    /** `GET /api/sessions` → `[SessionDto]`. */
    suspend fun sessions() = get<List<SessionDto>>("/api/sessions")

    /** `DELETE /api/sessions/{id}`. */
    suspend fun revokeSession(id: String) = send("DELETE", "/api/sessions/" + java.net.URLEncoder.encode(id, "UTF-8"))

    /** `POST /api/sessions/revoke-others` → [RevokedDto]. */
    suspend fun revokeOtherSessions() = call("POST", "/api/sessions/revoke-others", null) { decode<RevokedDto>(it) }

    /** `GET /api/auth/login-approval` → [LoginApprovalSettingDto]. */
    suspend fun loginApprovalSetting() = get<LoginApprovalSettingDto>("/api/auth/login-approval")

    /** `PUT /api/auth/login-approval` `{"enabled"}` → [LoginApprovalSettingDto]. */
    suspend fun setLoginApproval(enabled: Boolean) =
        call("PUT", "/api/auth/login-approval", jsonBody(buildJsonObject { put("enabled", enabled) })) {
            decode<LoginApprovalSettingDto>(it)
        }

    /** `GET /api/auth/approvals` → `[PendingApprovalDto]` (sign-ins waiting for this phone). */
    suspend fun approvalsPending() = get<List<PendingApprovalDto>>("/api/auth/approvals")

    /**
     * The device behind a QR token or typed code: `GET /api/auth/qr/{token}` → [QrInfoDto];
     * with [approval], the device behind an approval key: `GET /api/auth/approvals/{key}` → [QrInfoDto].
     */
    suspend fun qrInfo(token: String, approval: Boolean = false) =
        get<QrInfoDto>((if (approval) "/api/auth/approvals/" else "/api/auth/qr/") + java.net.URLEncoder.encode(token, "UTF-8"))

    /** `POST /api/auth/qr/{token}/approve` `{"number"}`; a wrong number fails with code `qr_mismatch`. */
    suspend fun qrApprove(token: String, number: Int) =
        post("/api/auth/qr/" + java.net.URLEncoder.encode(token, "UTF-8") + "/approve", buildJsonObject { put("number", number) })

    /** `POST /api/auth/approvals/{key}/approve` `{"number"}`; a wrong number fails with code `qr_mismatch`. */
    suspend fun approvalApprove(token: String, number: Int) =
        post("/api/auth/approvals/" + java.net.URLEncoder.encode(token, "UTF-8") + "/approve", buildJsonObject { put("number", number) })

    // ── Push ──

    /** `GET /api/push/settings` → [PushSettingsDto] (null when the body is empty). */
    suspend fun pushSettings(): ApiResult<PushSettingsDto?> =
        call("GET", "/api/push/settings", null) { if (it.isBlank()) null else decode<PushSettingsDto>(it) }

    /** `PUT /api/push/settings` `{"off":[...]}`. */
    suspend fun savePushSettings(off: List<String>) =
        send("PUT", "/api/push/settings", buildJsonObject { putJsonArray("off") { off.forEach { add(it) } } })

    /** `POST /api/push/test` → [PushTestDto]. */
    suspend fun pushTest() = call("POST", "/api/push/test", null) { decode<PushTestDto>(it) }

    // ── Plumbing ──

    private suspend inline fun <reified T> get(path: String): ApiResult<T> =
        call("GET", path, null) { decode<T>(it) }

    private suspend fun post(path: String, body: JsonObject? = null): ApiResult<Unit> = send("POST", path, body)

    private suspend fun send(method: String, path: String, body: JsonElement? = null): ApiResult<Unit> =
        call(method, path, body?.let { jsonBody(it) }) { }

    private suspend fun <T> call(method: String, path: String, body: JsonObject, auth: Boolean = true, parse: (String) -> T) =
        call(method, path, jsonBody(body), auth, parse)

    private inline fun <reified T> decode(text: String): T = json.decodeFromString(serializer<T>(), text)

    private fun jsonBody(body: JsonElement): RequestBody =
        body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /** One request with the token; on 401 one refresh and one retry. */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: RequestBody?,
        auth: Boolean = true,
        parse: (String) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            val token = if (auth) accessToken(false) else null
            var reply = exchange(method, path, body, token)
            if (reply.status == 401 && token != null) {
                val fresh = refreshAfter(token)
                if (fresh != null) reply = exchange(method, path, body, fresh)
            }
            if (reply.status in 200..299) {
                try {
                    ApiResult.Ok(parse(reply.text))
                } catch (e: IllegalArgumentException) {
                    ApiResult.Fail("Сервер ответил непонятно", "bad_response", reply.status)
                }
            } else failure(reply)
        } catch (e: IOException) {
            ApiResult.Fail("Нет связи с сервером", "offline", 0)
        }
    }

    private class Reply(val status: Int, val text: String)

    private fun exchange(method: String, path: String, body: RequestBody?, token: String?): Reply {
        val request = Request.Builder()
            .url(baseUrl + path)
            .method(method, body ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody() else null)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return http.newCall(request).execute().use { Reply(it.code, it.body.string()) }
    }

    /** The server's `{"message","code"}` and the status; a body without them gets a plain text. */
    private fun failure(reply: Reply): ApiResult.Fail {
        val obj = runCatching { json.parseToJsonElement(reply.text) as JsonObject }.getOrNull()
        val message = obj?.get("message")?.jsonPrimitive?.content ?: "Ошибка сервера (${reply.status})"
        val code = obj?.get("code")?.jsonPrimitive?.content ?: "http_${reply.status}"
        return ApiResult.Fail(message, code, reply.status)
    }

    /**
     * A fresh access token after [used] was refused or expired. Calls that fail together refresh
     * once: a later caller takes the token the first one got. A refused refresh signs out.
     */
    private suspend fun refreshAfter(used: String): String? = refreshLock.withLock {
        val current = store.accessToken
        if (current != null && current != used) return@withLock current
        val refresh = store.refreshToken ?: return@withLock null
        val reply = exchange("POST", "/api/auth/refresh", jsonBody(buildJsonObject { put("refreshToken", refresh) }), null)
        when {
            reply.status in 200..299 -> {
                val tokens = decode<TokenDto>(reply.text)
                store.save(tokens)
                tokens.accessToken
            }
            reply.status in 400..499 -> {
                store.clear()
                onSessionLost()
                null
            }
            else -> null
        }
    }
}
