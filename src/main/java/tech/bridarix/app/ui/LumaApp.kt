/*
 * Sets up the app's top-level navigation. LumaApp turns off press indication for everything below
 * it. LumaRoot shows the splash, the login screen or the signed-in app, depending on the session
 * state and a saved splash flag. LoggedInApp keeps the selected tab and a stack of overlay
 * screens: the startup checks, tapped push notifications and screen callbacks push onto that
 * stack, and Back pops it. MainTabs shows the current tab's screen under a bottom bar whose centre
 * globe opens the city tab.
 */
package tech.bridarix.app.ui

import tech.bridarix.app.push.PushManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.SessionState
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.ui.components.LogoGold
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.screens.EditProfileScreen
import tech.bridarix.app.ui.screens.FriendsScreen
import tech.bridarix.app.ui.screens.GamesScreen
import tech.bridarix.app.ui.screens.HomeScreen
import tech.bridarix.app.ui.screens.LoginConfirmScreen
import tech.bridarix.app.ui.screens.LoginScreen
import tech.bridarix.app.ui.screens.NotificationsScreen
import tech.bridarix.app.ui.screens.ProfileScreen
import tech.bridarix.app.ui.screens.RemoteScreen
import tech.bridarix.app.ui.screens.ScanScreen
import tech.bridarix.app.ui.screens.SessionsScreen
import tech.bridarix.app.ui.theme.LumaColors

/**
 * Stoesst den Abgleich ueber [PushManager] an, sobald ein Nutzer angemeldet ist.
 */
internal suspend fun syncPushManager() {
    // Suspends until PushManager.sync returns. It runs directly when no permission dialog is
    // needed, and from the launcher callback once the dialog is answered, whatever the answer.
    PushManager.sync()
}

/**
 * NavItem calls clickable without an indication, so it picks up NoIndication from this provider.
 * CityButton passes indication = null itself and does not depend on it.
 */
@Composable
fun LumaApp() {
    // No press indication anywhere in the app.
    CompositionLocalProvider(LocalIndication provides NoIndication) {
        LumaRoot()
    }
}

/** Press indication that draws nothing. */
private data object NoIndication : IndicationNodeFactory {
    /**
     * Each interaction source gets a new empty Modifier.Node. Presses and focus still reach the
     * interaction source, but nothing is drawn. As a single object, the provided value is the same
     * instance on every recomposition.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}
}

/** Root: crossfades between splash / login / app depending on the session state. */
@Composable
internal fun LumaRoot() {
    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        // Saved across configuration changes.
        var splashDone by rememberSaveable { mutableStateOf(false) }
        // Recolor the UI with the user's accent once logged in and the splash has
        // finished; otherwise reset to the default.
        val me = LumaSession.me
        val accentId = me?.accentId
        val loggedIn = me != null
        // The effect restarts when the accent id, the login state or the splash flag changes. For
        // example, a signed-in user whose splash is still running gets setAccent(null), and the
        // same user gets Accents.color(accentId) once splashDone turns true.
        androidx.compose.runtime.LaunchedEffect(accentId, loggedIn, splashDone) {
            tech.bridarix.app.ui.theme.LumaColors.setAccent(
                if (loggedIn && splashDone) tech.bridarix.app.data.catalog.Accents.color(accentId) else null
            )
        }
        // The splash stays up until it has finished and the session is no longer restoring.
        Crossfade(
            targetState = if (splashDone && LumaSession.state != SessionState.Restoring) LumaSession.state else null,
            animationSpec = tween(450),
            label = "session"
        ) { state ->
            when (state) {
                // The target above maps Restoring to null, so this branch runs with null while the
                // splash is unfinished or the session is restoring. SplashScreen's onFinished sets
                // the saved flag that lets the target move on.
                null, SessionState.Restoring -> tech.bridarix.app.ui.screens.SplashScreen(onFinished = { splashDone = true })
                SessionState.LoggedOut -> LoginScreen()
                // LoggedInApp leaves the composition on logout. Its remembered tab and overlay
                // stack therefore start again at Home and empty after the next login.
                SessionState.LoggedIn -> LoggedInApp()
            }
        }
    }
}

@Composable
private fun LoggedInApp() {
    // The tab is kept with rememberSaveable, but the overlay stack below uses plain remember.
    // Recreating the activity keeps the tab and drops every overlay.
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    // Overlays form a stack: an overlay can open another one, and Back steps back
    // one at a time.
    var overlays by remember { mutableStateOf(listOf<Overlay>()) }
    // Top of the stack; null means no overlay is open and the tab content is shown.
    val overlay = overlays.lastOrNull()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Example with me.id = 42: opening UserProfile(42) empties the stack and selects Profile,
    // while UserProfile(7) is pushed on top. Nothing stops the same overlay from being pushed
    // twice.
    fun openOverlay(ov: Overlay) {
        // Opening your own profile switches to the Profile tab instead of pushing an overlay.
        val me = LumaSession.me
        if (ov is Overlay.UserProfile && me != null && ov.id == me.id) {
            tab = Tab.Profile
            overlays = emptyList()
        } else {
            overlays = overlays + ov
        }
    }

    // dropLast on an empty list returns an empty list, so an extra call changes nothing.
    fun goBack() {
        overlays = overlays.dropLast(1)
    }

    // On Android 13+ ask for the notification permission if it isn't granted yet.
    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { scope.launch { syncPushManager() } }
    // Keyed on Unit, so it runs once each time LoggedInApp enters the composition. launch only
    // starts the dialog and returns, so the approvals query then runs while the dialog is open.
    // syncPushManager suspends, so in that branch the query waits for the sync. Only the first
    // pending approval is opened, and only if no LoginApprove is on the stack; any result that is
    // not Ok is ignored.
    LaunchedEffect(Unit) {
        // Android 13 made POST_NOTIFICATIONS a runtime permission. Older versions never ask.
        val needAsk = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        // With the permission already granted, sync push right away.
        if (needAsk) notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS) else syncPushManager()
        // A login waiting for approval on the server opens the approval screen,
        // unless one is already open.
        val pending = LumaSession.api.approvalsPending()
        (pending as? ApiResult.Ok)?.value?.firstOrNull()?.let { a ->
            if (overlays.none { it is Overlay.LoginApprove }) openOverlay(Overlay.LoginApprove(a.key))
        }
    }
    // Route a tapped push notification whenever a new one is pending.
    val pushRouterKey = tech.bridarix.app.push.PushRouter.pending
    // Keyed on PushRouter.pending, so each new pending value restarts it. consume() returns the
    // key or null; on null the effect ends without touching navigation.
    LaunchedEffect(pushRouterKey) {
        val key = tech.bridarix.app.push.PushRouter.consume() ?: return@LaunchedEffect
        when {
            // 'user:15' opens UserProfile(15), and 'user:abc' fails toIntOrNull so nothing opens.
            // A key holding the user's own id goes through openOverlay and selects the Profile
            // tab.
            key.startsWith("user:") -> key.removePrefix("user:").toIntOrNull()?.let { openOverlay(Overlay.UserProfile(it)) }
            // Unlike the startup check, this pushes LoginApprove without looking for one already
            // on the stack.
            key.startsWith("approve:") -> openOverlay(Overlay.LoginApprove(key.removePrefix("approve:")))
            // These keys empty the stack before switching tab, so the chosen tab is the one that
            // becomes visible.
            key == "friends" -> { overlays = emptyList(); tab = Tab.Friends }
            key == "profile" -> { overlays = emptyList(); tab = Tab.Profile }
            key == "city" -> { overlays = emptyList(); tab = Tab.City }
            // Both keys replace the whole stack with Sessions alone and leave the current tab
            // beneath it. Any unmatched key resets to Home with no overlays.
            key == "sessions" || key == "codes" -> overlays = listOf(Overlay.Sessions)
            else -> { overlays = emptyList(); tab = Tab.Home }
        }
    }
    // Enabled only when there is something to undo: on Home with no overlays, Back goes to other
    // handlers or the activity. Each press pops one overlay, and only an empty stack leads back to
    // Home.
    BackHandler(enabled = overlay != null || tab != Tab.Home) {
        if (overlay != null) goBack() else tab = Tab.Home
    }

    // An overlay slides in from the right as the stack grows and slides back out to
    // the right as it shrinks. One AnimatedContent covers both the tabs and the overlays.
    Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
        // The target pairs the stack depth with the top overlay. The depth sets the direction: >=
        // makes an equal depth count as opening. contentKey uses only the overlay, so targets with
        // equal overlays share one slot and do not animate. Example: AddAuthenticator's
        // onOpenCodes turns [Scan, AddAuthenticator] into [Sessions], so the depth goes from 2 to
        // 1 and the new Sessions screen uses the closing animation.
        androidx.compose.animation.AnimatedContent(
            targetState = overlays.size to overlay,
            transitionSpec = {
                val slide = tween<IntOffset>(320, easing = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1f))
                if (targetState.first >= initialState.first) {
                    // An overlay is opening
                    (slideInHorizontally(slide) { it / 4 } + fadeIn(tween(220)))
                        .togetherWith(fadeOut(tween(180)))
                } else {
                    // The overlay is closing
                    fadeIn(tween(220))
                        .togetherWith(slideOutHorizontally(slide) { it / 4 } + fadeOut(tween(200)))
                }
            },
            contentKey = { it.second },
            label = "overlay"
        ) { (_, ov) ->
        when (ov) {
            // An empty stack shows the tabs. The tab state lives here, so it survives opening and
            // closing overlays.
            null -> MainTabs(
                tab = tab,
                onTab = { tab = it },
                onOpen = { openOverlay(it) },
            )
            // Overlays without parameters are matched with ==, and each one only pops itself on
            // back.
            Overlay.EditProfile -> EditProfileScreen(onBack = { goBack() })
            Overlay.Sessions -> SessionsScreen(onBack = { goBack() })
            Overlay.Remote -> RemoteScreen(onBack = { goBack() })
            // The branches below push further overlays from screen callbacks. A scanned token
            // opens LoginConfirm, whose onDone empties the stack and returns to Home. LoginApprove
            // reuses LoginConfirmScreen with isCode = true and only pops itself when done.
            Overlay.Notifications -> NotificationsScreen(onBack = { goBack() })
            is Overlay.Scan -> ScanScreen(
                myCode = ov.myCode,
                onBack = { goBack() },
                onScannedToken = { token -> openOverlay(Overlay.LoginConfirm(token)) },
                onOpenUser = { uid -> openOverlay(Overlay.UserProfile(uid)) },
                onAddAuthenticator = { uri -> openOverlay(Overlay.AddAuthenticator(uri)) },
            )
            is Overlay.LoginConfirm -> LoginConfirmScreen(
                token = ov.token,
                onBack = { goBack() },
                onDone = { overlays = emptyList(); tab = Tab.Home },
            )
            is Overlay.LoginApprove -> LoginConfirmScreen(
                token = ov.key,
                isCode = true,
                onBack = { goBack() },
                onDone = { goBack() },
            )
            is Overlay.AddAuthenticator -> tech.bridarix.app.ui.screens.AuthenticatorAddScreen(
                uri = ov.uri,
                onBack = { goBack() },
                // Drop this screen and any scanner below it, then show the sessions.
                onOpenCodes = { overlays = overlays.dropLast(1).filterNot { it is Overlay.Scan } + Overlay.Sessions },
            )
            is Overlay.UserProfile -> tech.bridarix.app.ui.screens.ProfileScreen(
                userId = ov.id,
                onBack = { goBack() },
                onScan = {},
                onOpenUser = { uid -> openOverlay(Overlay.UserProfile(uid)) },
                onOpenGame = { uid, game -> openOverlay(Overlay.Game(uid, game)) },
            )
            is Overlay.Game -> tech.bridarix.app.ui.screens.GameDetailScreen(
                userId = ov.userId, game = ov.game,
                onBack = { goBack() },
            )
        }
        }
    }
}

/**
 * Holds no navigation state: the selected tab and opening overlays go back to LoggedInApp through
 * onTab and onOpen.
 */
@Composable
private fun MainTabs(tab: Tab, onTab: (Tab) -> Unit, onOpen: (Overlay) -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Crossfade composes only the tabs in the current transition. Plain remember state inside
        // a tab screen does not survive switching away from it.
        Crossfade(targetState = tab, label = "tab") { current ->
            when (current) {
                // Home leads both to overlays and to other tabs. Its scanner opens Scan(false),
                // while the Profile tab passes true as myCode.
                Tab.Home -> HomeScreen(
                    onOpenRemote = { onOpen(Overlay.Remote) },
                    onOpenScanner = { onOpen(Overlay.Scan(false)) },
                    onOpenProfile = { onTab(Tab.Profile) },
                    onOpenUser = { uid -> onOpen(Overlay.UserProfile(uid)) },
                    onOpenGames = { onTab(Tab.Games) },
                )
                // Opening a game needs the user's own id; without a session user the tap does
                // nothing.
                Tab.Games -> GamesScreen(
                    onOpenGame = { game ->
                        LumaSession.me?.let { onOpen(Overlay.Game(it.id, game)) }
                    },
                )
                // While City is shown the bottom bar is hidden, so onExit and Back are the ways to
                // return to Home.
                Tab.City -> tech.bridarix.app.ui.screens.CityScreen(
                    onOpenUser = { uid -> onOpen(Overlay.UserProfile(uid)) },
                    onExit = { onTab(Tab.Home) },
                )
                Tab.Friends -> FriendsScreen(
                    onOpenUser = { uid -> onOpen(Overlay.UserProfile(uid)) },
                )
                // The tab passes userId = null where overlays pass an id. Its onBack switches to
                // Home, because there is no overlay to pop.
                Tab.Profile -> ProfileScreen(
                    userId = null,
                    onBack = { onTab(Tab.Home) },
                    onScan = { onOpen(Overlay.Scan(true)) },
                    onOpenUser = { uid -> onOpen(Overlay.UserProfile(uid)) },
                    onOpenGame = { uid, game -> onOpen(Overlay.Game(uid, game)) },
                    onOpenEditProfile = { onOpen(Overlay.EditProfile) },
                    onOpenSessions = { onOpen(Overlay.Sessions) },
                    onOpenNotifications = { onOpen(Overlay.Notifications) },
                )
            }
        }

        // The tab bar slides in from below and is hidden on the city tab.
        androidx.compose.animation.AnimatedVisibility(
            visible = tab != Tab.City,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // Drawn over the tab content at the bottom, so tab screens lie under the bar and its
            // fading gradient.
            BottomNav(tab, onTab)
        }
    }
}

/** The bottom bar with a protruding centre (city globe); two items on each side. */
@Composable
private fun BottomNav(current: Tab, onSelect: (Tab) -> Unit, modifier: Modifier = Modifier) {
    // The outer gradient fades content underneath into bg, and the padding clears the navigation
    // bar. The globe is top-aligned inside the 18dp top padding and offset -20dp. Its 68dp zone
    // therefore starts 20dp above the 62dp bar and ends 48dp down into it, 2dp above the outer
    // box.
    Box(
        modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, LumaColors.bg.copy(alpha = 0.92f), LumaColors.bg)
                )
            )
            .navigationBarsPadding()
            .padding(start = 14.dp, end = 14.dp, top = 18.dp, bottom = 10.dp)
    ) {
        // The bar itself; the globe sticks out above it
        Row(
            Modifier
                .fillMaxWidth()
                .height(62.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Brush.verticalGradient(listOf(Color(0xF21C1A22), LumaColors.navBg)))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(30.dp))
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each item has weight 1f, so the four items split whatever width the 72dp gap leaves.
            NavItem(LumaIcons.home, "Главная", current == Tab.Home, Modifier.weight(1f)) { onSelect(Tab.Home) }
            NavItem(LumaIcons.games, "Игры", current == Tab.Games, Modifier.weight(1f)) { onSelect(Tab.Games) }

            // Empty space for the globe (protrudes above the bar)
            Spacer(Modifier.width(72.dp))

            // The 72dp gap is wider than the globe's 68dp zone, and about as wide as the 1.06
            // selected scale (about 72.1dp), so no item sits under the globe.
            NavItem(LumaIcons.friends, "Друзья", current == Tab.Friends, Modifier.weight(1f)) { onSelect(Tab.Friends) }
            NavItem(LumaIcons.profile, "Профиль", current == Tab.Profile, Modifier.weight(1f)) { onSelect(Tab.Profile) }
        }

        // The globe in the centre, protruding above the bar
        CityButton(
            selected = current == Tab.City,
            modifier = Modifier.align(Alignment.TopCenter).offset(y = (-20).dp),
            onClick = { onSelect(Tab.City) },
        )
    }
}

/**
 * The label weight switches at once with selected, while the colour and icon scale follow the
 * animated fraction.
 */
@Composable
private fun NavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The selection fraction drives both the tint and the icon scale.
    val sel by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.55f,
            stiffness = 500f,
        ),
        label = "navSel",
    )
    // The 0.55 damping ratio lets sel overshoot 0 and 1 briefly. The colour clamps it, but the
    // icon scale does not: at sel = 1 the scale is 1.08, and the overshoot adds a small bounce.
    val color = androidx.compose.ui.graphics.lerp(LumaColors.muted, LumaColors.gold, sel.coerceIn(0f, 1f))
    // The whole cell is clickable, not just the icon.
    Column(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable(role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon grows slightly as it's selected.
        Icon(
            icon, null,
            Modifier.size(22.dp).graphicsLayer { val scale = 1f + sel * 0.08f; scaleX = scale; scaleY = scale },
            tint = color
        )
        Spacer(Modifier.height(3.dp))
        Text(
            label, color = color, fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1
        )
    }
}

/** Gold globe in the centre of the bar — "the city". Tap opens the city tab. */
@Composable
private fun CityButton(selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Perpetual slow spin of the highlight
    val t = rememberInfiniteTransition(label = "city")
    // Turns linearly from 0 to 360 degrees every 5.2 s, about 69 degrees per second. Jumping back
    // to 0 looks the same as 360, so the spin appears seamless.
    val spin by t.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(5200, easing = LinearEasing)), label = "spin"
    )
    // Shrinks while pressed, slightly enlarged while the city tab is selected
    val interaction = remember { MutableInteractionSource() }
    // Reads the same interaction source that the clickable below uses, so presses reach the scale
    // even with no indication.
    val pressed by interaction.collectIsPressedAsState()
    // Pressing wins over selection: a press gives 0.9 even on the selected tab. The 0.5 damping
    // ratio makes each change bounce past its target.
    val lift by androidx.compose.animation.core.animateFloatAsState(
        targetValue = when { pressed -> 0.9f; selected -> 1.06f; else -> 1f },
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = 0.5f,
            stiffness = 500f,
        ),
        label = "cityScale",
    )

    // The scale lives in graphicsLayer, so the 68dp layout size never changes and the bar is not
    // laid out again.
    Box(
        modifier
            .size(68.dp)   // zone with a margin for the aura
            .graphicsLayer { scaleX = lift; scaleY = lift },
        contentAlignment = Alignment.Center
    ) {
        // Gold aura + rotating highlight
        Canvas(Modifier.fillMaxSize()) {
            // r is half of the 68dp width, 34dp. The aura fills that whole circle, with alpha 0.45
            // when selected and 0.25 otherwise.
            val r = size.width / 2f
            drawCircle(
                Brush.radialGradient(
                    listOf(LumaColors.gold.copy(alpha = if (selected) 0.45f else 0.25f), Color.Transparent),
                    center = center,
                    radius = r,
                ),
                radius = r,
            )
            // Rotating the canvas turns the sweep gradient around the centre. The first third of
            // the 1.6dp ring, 3dp inside the aura edge, stays transparent, and the rest fades to
            // gold and then white, so the bright arc circles the globe.
            rotate(spin, pivot = center) {
                drawCircle(
                    Brush.sweepGradient(
                        listOf(
                            Color.Transparent, Color.Transparent,
                            LumaColors.gold.copy(alpha = 0.9f), Color.White,
                        ),
                        center = center,
                    ),
                    radius = r - 3.dp.toPx(),
                    style = Stroke(width = 1.6.dp.toPx())
                )
            }
        }
        // Only this 52dp disc takes taps, not the 68dp aura zone. With indication null, a press
        // shows only through the scale.
        Box(
            Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        // Pale to deep gold gradient.
                        LogoGold
                    )
                )
                .border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClickLabel = "Город",
                    role = Role.Tab,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(LumaIcons.city, "Город", Modifier.size(26.dp), tint = LumaColors.goldInk)
        }
    }
}
