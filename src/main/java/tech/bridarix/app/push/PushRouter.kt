package tech.bridarix.app.push

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Куда вести после нажатия на уведомление. MainActivity кладёт сюда ссылку
 * ([PushNotifier.EXTRA_LINK]) из интента, LumaApp забирает её и открывает нужный экран.
 */
object PushRouter {
    /** The key of the tapped push (e.g. "user:42", "friends"), until LumaApp consumes it. */
    var pending by mutableStateOf<String?>(null)
        private set

    /** Hands over a tapped push's link; a null or blank link routes nowhere. */
    fun open(link: String?) {
        if (!link.isNullOrBlank()) pending = link
    }

    /** Returns the pending key once and clears it. */
    fun consume(): String? = pending.also { pending = null }
}
