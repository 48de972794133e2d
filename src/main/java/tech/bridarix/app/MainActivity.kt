package tech.bridarix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.SessionState
import tech.bridarix.app.data.auth.LumaAuthenticator
import tech.bridarix.app.data.catalog.Accents
import tech.bridarix.app.data.keepPresenceAlive
import tech.bridarix.app.data.refreshPresenceOnForeground
import tech.bridarix.app.push.PushManager
import tech.bridarix.app.push.PushNotifier
import tech.bridarix.app.push.PushRouter
import tech.bridarix.app.ui.LumaApp
import tech.bridarix.app.ui.theme.LumaTheme

/** The only activity: the app's start, and the target of tapped notifications. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LumaSession.init(this)
        LumaAuthenticator.init(this)
        PushManager.init(this)
        PushNotifier.createChannels(this)
        PushRouter.open(intent.getStringExtra(PushNotifier.EXTRA_LINK))
        // Presence is refreshed on each return to the foreground, then every 20 s while started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                if (LumaSession.state == SessionState.LoggedIn) refreshPresenceOnForeground()
                keepPresenceAlive()
            }
        }
        setContent {
            LumaTheme(Accents.color(LumaSession.me?.accentId)) { LumaApp() }
        }
    }

    /** A tapped notification while the activity runs (singleTop) arrives here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        PushRouter.open(intent.getStringExtra(PushNotifier.EXTRA_LINK))
    }
}
