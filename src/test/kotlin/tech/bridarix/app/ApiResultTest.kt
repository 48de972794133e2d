package tech.bridarix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.LumaApi
import tech.bridarix.app.data.api.SessionStore
import tech.bridarix.app.data.api.TokenDto
import tech.bridarix.stubs.Stubs

/** LumaApi's failures against the stand-in backend: server errors, token refresh and sign-out, no answer. */
@RunWith(RobolectricTestRunner::class)
class ApiResultTest {
    @Test
    fun failuresRefreshAndOffline() {
        val stubs = Stubs.start()
        try {
            val store = SessionStore(ApplicationProvider.getApplicationContext<Context>())
            var lost = 0
            val api = LumaApi(stubs.baseUrl, store) { lost++ }
            fun me() = runBlocking { api.me() }

            // A refused password is the server's 401: its message and code, and no refresh or sign-out.
            assertEquals(ApiResult.Fail("Неверный логин или пароль", "bad_credentials", 401), runBlocking { api.login("nova", "wrong") })
            assertTrue(runBlocking { api.login("nova", PASSWORD) } is ApiResult.Ok)
            assertEquals(ApiResult.Fail("Пользователь не найден", "not_found", 404), runBlocking { api.user(999) })
            assertEquals(0, lost)

            // A spoiled access token: the 401 refreshes once and the call is repeated.
            val refresh = store.refreshToken!!
            store.save(TokenDto("spoiled", refresh, 3600, 1))
            assertEquals("nova", (me() as ApiResult.Ok).value.profile.username)
            assertNotEquals("spoiled", store.accessToken); assertNotEquals(refresh, store.refreshToken)
            // An expired one is refreshed before the call.
            val access = store.accessToken!!
            store.save(TokenDto(access, store.refreshToken!!, 0, 1))
            assertTrue(me() is ApiResult.Ok)
            assertNotEquals(access, store.accessToken)

            // A refused refresh signs out: tokens cleared, the session-lost callback called once.
            val good = TokenDto(store.accessToken!!, store.refreshToken!!, 0, 1)
            store.save(TokenDto("spoiled", "revoked", 3600, 1))
            assertEquals(401, (me() as ApiResult.Fail).status)
            assertNull(store.accessToken); assertFalse(api.isLoggedIn()); assertEquals(1, lost)

            // No answer: status 0, "offline", and the stored (even expired) session is kept.
            stubs.stop()
            store.save(good)
            assertEquals(ApiResult.Fail("Нет связи с сервером", "offline", 0), me())
            assertTrue(api.isLoggedIn()); assertEquals(good.refreshToken, store.refreshToken)
            assertEquals(1, lost)
        } finally {
            stubs.stop()
        }
    }
}
