/*
 * Hosts a web city page in a full-screen WebView and relays JSON messages between it and the app.
 * The page reports in through a JavaScript interface. Each raw message is posted onto the view's
 * thread and dispatched by handleCityMessage, which replies through sendToCity by calling a
 * dispatch function in the page. A ready message triggers the init payload and hides the loading
 * overlay. An api message is checked against the session and a path allow-list before LumaApi
 * forwards it. The UI and the bridge share the WebView reference and the ready and failed states,
 * and the WebViewClient sets failed on main-page load errors.
 */
package tech.bridarix.app.ui.screens

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.theme.LumaColors

/**
 * Native host for the 3D city: the city page runs in a full-screen WebView, and the app bridges it
 * to the signed-in user and proxies its API calls through LumaApi.
 */

private val CityUrl get() = "${LumaSession.cityUrl}/city/index.html"
/**
 * Used for both the Compose box and the WebView's own background so they match while the page
 * loads; toInt keeps the low 32 bits as the packed ARGB colour.
 */
private const val CityBg = 0xFF0B0D18L

/**
 * Exit and profile navigation go back to the caller; the screen itself tracks only load state.
 */
@Composable
fun CityScreen(onOpenUser: (Int) -> Unit, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Set by the factory once the WebView is built; while it is null, the back handler exits
    // directly and sendToCity drops messages.
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // Becomes true only when the page sends its ready message; it enables back-press delegation
    // and hides the loading overlay.
    val ready = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val retryNonce = remember { mutableIntStateOf(0) }
    // rememberUpdatedState is needed because the back handler and bridge lambda are created once
    // but must call the callbacks from the latest composition.
    val currentOnExit = rememberUpdatedState(onExit)
    val currentOnOpenUser = rememberUpdatedState(onOpenUser)

    // Before the page is ready, or with no view, back leaves at once; afterwards
    // evaluateJavascript returns the result as JSON text, so only a literal true keeps the user
    // here.
    BackHandler {
        val view = webRef.value
        if (view != null && ready.value) {
            // Let the city close its own overlays first; if it didn't, leave the screen.
            view.evaluateJavascript("window.__lumaBack ? window.__lumaBack() : false") { result ->
                if (result != "true") currentOnExit.value()
            }
        } else {
            currentOnExit.value()
        }
    }
    // Stops and destroys the WebView when the screen leaves composition; the instance is not used
    // again.
    DisposableEffect(Unit) {
        onDispose { webRef.value?.let { it.stopLoading(); it.destroy() } }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(CityBg)).statusBarsPadding().navigationBarsPadding(),
    ) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    setBackgroundColor(CityBg.toInt())
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // Lets page audio and video start without a tap.
                        mediaPlaybackRequiresUserGesture = false
                        cacheMode = WebSettings.LOAD_DEFAULT
                        setSupportZoom(false)
                    }
                    // JavaScript interface calls arrive off the main thread, so each raw message
                    // is posted to the view's thread before it touches Compose state or the
                    // WebView; the profile callback is read at that moment.
                    addJavascriptInterface(CityBridge { raw ->
                        post { handleCityMessage(raw, webRef = webRef, scope = scope, ready = ready, onOpenUser = currentOnOpenUser.value) }
                    }, "LumaAndroid")
                    // The client only ever sets failed; ready comes from the page's own message,
                    // not from page-finished events.
                    webViewClient = CityWebViewClient(this, failed)
                    loadUrl(CityUrl)
                    webRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // The loading overlay stays until ready or failed is set; it fades out on ready, and
        // failure hides it in favour of the error column.
        AnimatedVisibility(
            visible = !ready.value && !failed.value,
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize(),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = LumaColors.accent, modifier = Modifier.size(30.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.height(12.dp))
                    Text("Загрузка города…", color = LumaColors.muted, fontSize = 13.sp)
                }
            }
        }
        if (failed.value) {
            Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Город не открылся", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Проверьте интернет и попробуйте ещё раз",
                    color = LumaColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                // Clears both flags so the loading overlay returns, then reloads the same page in
                // the existing WebView, which must send ready again.
                GoldButton(text = "Повторить", onClick = { failed.value = false; ready.value = false; retryNonce.intValue++; webRef.value?.loadUrl(CityUrl) })
            }
        }
    }
}

/** Only the city's own API namespace and the sparks endpoints may be proxied. */
private fun allowedPath(path: String): Boolean =
    !path.contains("..") &&
        !path.contains('?') && !path.contains('#') &&
        (path.startsWith("/api/city/") || path == "/api/sparks" || path.startsWith("/api/sparks/"))

/**
 * Drops the message when no WebView exists. The object's JSON text is inlined as a JavaScript
 * object literal, and the guard makes the call do nothing until the page defines its dispatcher.
 */
private fun sendToCity(webView: WebView?, json: JsonObject) {
    val view = webView ?: return
    val payload = json.toString()
    // Posting runs evaluateJavascript on the view's thread even when this is called from a
    // coroutine.
    view.post {
        view.evaluateJavascript("window.__lumaDispatch && window.__lumaDispatch($payload)", null)
    }
}

/**
 * Sent only when the page reports ready, so it holds the user as signed in at that moment.
 */
private fun sendInit(webView: WebView?) {
    val me = LumaSession.me
    val init = buildJsonObject {
        put("type", "init")
        put("online", me != null)
        // userId goes out as a decimal string, or as JSON null when signed out, next to the online
        // flag.
        if (me != null) put("userId", me.id.toString()) else put("userId", JsonNull)
        put("mediaBase", LumaSession.cityUrl)
    }
    sendToCity(webView, init)
}

private fun handleCityMessage(
    raw: String,
    webRef: MutableState<WebView?>,
    scope: CoroutineScope,
    ready: MutableState<Boolean>,
    onOpenUser: (Int) -> Unit,
) {
    // Only a page of the city's own origin is heard; one that a link or redirect opened is ignored.
    if (webRef.value?.url?.startsWith("${LumaSession.cityUrl}/") != true) return
    // Malformed JSON or a non-object value fails the cast inside runCatching and is ignored, and
    // so are missing or unknown types.
    val msg = runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrNull() ?: return
    when ((msg["type"] as? JsonPrimitive)?.content) {
        "ready" -> { sendInit(webRef.value); ready.value = true }
        "api" -> {
            // A missing or non-primitive id becomes an empty string, which is still echoed back
            // so the reply keeps its shape.
            val id = (msg["id"] as? JsonPrimitive)?.content.orEmpty()
            // post is false for any method other than POST, including a missing one.
            val post = (msg["method"] as? JsonPrimitive)?.content.equals("POST", ignoreCase = true)
            val path = (msg["path"] as? JsonPrimitive)?.content.orEmpty()
            // An explicit JSON null body is treated the same as no body.
            val body = msg["body"]?.takeIf { it !is JsonNull }
            scope.launch {
                // The checks run in order, so a signed-out user gets 401 before the path is looked
                // at, even when the path is disallowed.
                val response = when {
                    LumaSession.me == null ->
                        apiError(id, 401, "unauthorized", "Войди в аккаунт, чтобы жить в городе.", false)
                    !allowedPath(path) ->
                        apiError(id, 403, "forbidden", "Город не может обращаться к этому адресу.", false)
                    else -> when (val result = LumaSession.api.cityRequest(post, path, body)) {
                        is ApiResult.Ok -> buildJsonObject {
                            put("type", "apiResult"); put("id", id); put("ok", true); put("data", result.value)
                        }
                        is ApiResult.Fail -> apiError(
                            id,
                            result.status,
                            result.code,
                            result.message,
                            result.status == 0,
                        )
                    }
                }
                // Every branch yields an apiResult carrying the request's id so the page can match
                // the reply to its call; a failure with status 0 is marked offline.
                sendToCity(webRef.value, response)
            }
        }
        "sparks" -> scope.launch { LumaSession.refreshSparks() }
        "openProfile" -> {
            // Accepts a number or a numeric string, so 42 and "42" both give 42; missing or
            // non-numeric values become 0 and, like negatives, are ignored.
            val userId = (msg["userId"] as? JsonPrimitive)?.let { it.intOrNull ?: it.content.toIntOrNull() } ?: 0
            if (userId > 0) onOpenUser(userId)
        }
    }
}

/**
 * Mirrors the success envelope with ok false, puts the HTTP status at top level and nests code,
 * message and offline under error.
 */
private fun apiError(
    id: String,
    status: Int,
    code: String,
    message: String,
    offline: Boolean,
): JsonObject = buildJsonObject {
    put("type", "apiResult")
    put("id", id)
    put("ok", false)
    put("status", status)
    put("error", buildJsonObject {
        put("code", code)
        put("message", message)
        put("offline", offline)
    })
}

/** Marks the city as failed when the main page can't be loaded. */
private class CityWebViewClient(
    private val webView: WebView,
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
    /**
     * Only main-page failures count, so a broken image or script leaves the city running.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) failed.value = true
    }
    /**
     * Only a 5xx on the main page marks failure: 503 sets failed, 404 does not.
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 500) failed.value = true
    }
}
