package tech.bridarix.app.data.api

import android.content.Context

/**
 * The signed-in session's tokens and user id, kept in app-private preferences ("luma_auth"), so
 * a sign-in survives restarts.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("luma_auth", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString("access_token", null)
    val refreshToken: String? get() = prefs.getString("refresh_token", null)
    /** Epoch ms after which the access token is stale. */
    val expiresAt: Long get() = prefs.getLong("expires_at", 0L)

    /** The signed-in user's id, or null when signed out. */
    fun meId(): Int? = prefs.getInt("user_id", 0).takeIf { it > 0 }

    fun save(tokens: TokenDto) {
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("refresh_token", tokens.refreshToken)
            .putLong("expires_at", System.currentTimeMillis() + tokens.expiresIn * 1000L)
            .putInt("user_id", tokens.userId)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
