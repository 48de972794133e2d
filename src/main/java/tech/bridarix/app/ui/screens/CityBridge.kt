package tech.bridarix.app.ui.screens

import android.webkit.JavascriptInterface

/**
 * Мост страницы города: объект `LumaAndroid` в JavaScript. Страница шлёт JSON-строки через
 * `LumaAndroid.postMessage(json)`; вызовы приходят не в главном потоке.
 */
class CityBridge(private val onMessage: (String) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) = onMessage(message)
}
