/*
 * Builds the friends screen in Compose from three parts: a debounced nickname search, incoming
 * friend requests with accept and decline buttons, and the friend list sorted so players who are
 * in a game come first. A LaunchedEffect keyed on the query fills the remembered search holders,
 * and the layout only reads them to choose which view to show. Button taps launch API calls in the
 * screen's coroutine scope, and local state changes only when a call returns Ok. Accepting also
 * refreshes the session, which supplies the friend list and the "already friends" check.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tech.bridarix.app.data.LumaSession
import tech.bridarix.app.data.ProfileRepository
import tech.bridarix.app.data.refresh
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.FriendRequestDto
import tech.bridarix.app.data.api.UserDto
import tech.bridarix.app.ui.components.FramedAvatar
import tech.bridarix.app.ui.components.LumaCard
import tech.bridarix.app.ui.components.SectionHeader
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

@Composable
fun FriendsScreen(onOpenUser: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // Only the query uses rememberSaveable, so it survives recreation; results, spinner and error
    // start empty and are rebuilt when the effect runs for the restored query.
    var query by rememberSaveable { mutableStateOf("") }
    val results = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    // Входящие заявки + локально отправленные.
    val requests = remember { mutableStateListOf<FriendRequestDto>() }
    // Holds the user ids for which sendFriendRequest returned Ok while this screen was shown; it
    // is neither saved nor cleared.
    val sent = remember { mutableStateListOf<Int>() }

    // Загружаем входящие один раз.
    LaunchedEffect(Unit) {
        // Clearing first keeps the list equal to the fetched batch instead of appending to earlier
        // content.
        requests.clear()
        requests.addAll(ProfileRepository.incoming())
    }

    // Debounced search.
    LaunchedEffect(query) {
        // Input is trimmed first, so " ab " counts as two characters and searches for "ab".
        val q = query.trim()
        searchError.value = null
        // Queries shorter than two characters, such as "a", never reach the API; stale results are
        // cleared and the spinner is turned off.
        if (q.length < 2) {
            results.value = emptyList()
            searching.value = false
            return@LaunchedEffect
        }
        searching.value = true
        // The debounce relies on LaunchedEffect cancelling the running block when the query
        // changes: if "ab" becomes "abc" within 400 ms, the first delay is cancelled and only
        // "abc" is searched.
        delay(400)
        // Ok results drop the signed-in user by id; when me is null, nothing is filtered out.
        when (val res = LumaSession.api.searchUsers(q)) {
            is ApiResult.Ok -> results.value = res.value.filter { it.id != LumaSession.me?.id }
            is ApiResult.Fail -> searchError.value = res.message
        }
        // Runs after either branch, so the spinner stops on both success and failure.
        searching.value = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Друзья", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = LumaFonts.display)

        // Поиск пользователей.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск по нику…", color = LumaColors.mutedSoft) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = LumaColors.text,
                unfocusedTextColor = LumaColors.text,
                focusedContainerColor = LumaColors.surface,
                unfocusedContainerColor = LumaColors.surface,
                cursorColor = LumaColors.gold,
                focusedBorderColor = LumaColors.gold,
                unfocusedBorderColor = LumaColors.borderStrong,
            ),
            shape = RoundedCornerShape(14.dp),
        )

        // Результаты поиска.
        when {
            // Branch order sets the priority: a short query shows nothing, so an old error or
            // result list stays hidden; the spinner comes before the error, and the error comes
            // before the empty message.
            query.trim().length < 2 -> { /* ничего */ }
            searching.value -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = LumaColors.gold, strokeWidth = 2.dp,
                )
            }
            searchError.value != null -> Text(
                searchError.value.orEmpty(),
                color = LumaColors.danger, fontSize = 13.sp,
            )
            results.value.isEmpty() -> Text(
                "Никого не нашли", color = LumaColors.muted, fontSize = 14.sp,
            )
            else -> for (u in results.value) {
                // Checked against the session on every recomposition; the friend tag comes before
                // the "sent" tag, which comes before the add button.
                val isFriend = LumaSession.friends.any { it.id == u.id }
                UserRow(
                    user = u,
                    onClick = { onOpenUser(u.id) },
                    trailingContent = {
                        when {
                            isFriend -> SmallTag("В друзьях")
                            u.id in sent -> SmallTag("Отправлено")
                            else -> SmallAction("Добавить", gold = true) {
                                // On a non-Ok result nothing changes, so the add button stays and
                                // can be tapped again.
                                scope.launch {
                                    if (LumaSession.api.sendFriendRequest(u.id) is ApiResult.Ok) {
                                        sent.add(u.id)
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }

        // Заявки в друзья.
        if (requests.isNotEmpty()) {
            SectionHeader("Заявки · ${requests.size}")
            // Iterates a copy, so the loop walks a fixed list even though the tap handlers below
            // remove items from requests.
            for (r in requests.toList()) {
                LumaCard(
                    contentPadding = 16.dp,
                    spacing = 12.dp,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the avatar opens the sender's profile; the fallback color comes
                        // from the sender's id, so it stays the same for that user.
                        FramedAvatar(
                            avatarUrl = r.fromAvatarUrl,
                            frameId = null,
                            name = r.fromNickname,
                            size = 44.dp,
                            fallback = LumaSession.avatarColorFor(r.fromUserId),
                            modifier = Modifier
                                .clip(RoundedCornerShape(22.dp))
                                .clickable(role = Role.Button) { onOpenUser(r.fromUserId) },
                            animated = false,
                        )
                        // Weight 1f gives the name column the leftover width, so the buttons keep
                        // their natural size.
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(
                                r.fromNickname,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                            Text(
                                "хочет добавить вас в друзья",
                                color = LumaColors.muted, fontSize = 12.sp,
                            )
                        }
                        SmallAction("Принять", gold = true) {
                            scope.launch {
                                // The card is removed only on Ok, and the session refresh then
                                // lets the new friend show up in the list below.
                                if (LumaSession.api.acceptRequest(r.id) is ApiResult.Ok) {
                                    requests.remove(r)
                                    LumaSession.refresh()
                                }
                            }
                        }
                        Spacer(Modifier.width(6.dp))
                        SmallAction("✕", gold = false) {
                            scope.launch {
                                // Declining removes only the card and does not refresh the
                                // session, because the friend list does not change.
                                if (LumaSession.api.declineRequest(r.id) is ApiResult.Ok) {
                                    requests.remove(r)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Список друзей: сначала те, кто сейчас играет, затем по нику.
        val playingNow = LumaSession.friendsPlaying.associateBy { it.id }
        // Descending on a Boolean puts true first, and ties are ordered by lowercased nickname;
        // for example, a playing "zed" comes before an idle "Amy", and among idle friends "amy"
        // comes before "Bob" even though a plain comparison would put uppercase "B" first.
        val sortedFriends = LumaSession.friends.sortedWith(
            compareByDescending<UserDto> { it.id in playingNow }
                .thenBy { it.nickname.lowercase() },
        )
        SectionHeader("Мои друзья · ${sortedFriends.size}")
        // Empty state that points the user to the search field above.
        if (sortedFriends.isEmpty()) {
            LumaCard {
                Text(
                    "Никого не добавлено. Найди друга через поиск 👆",
                    color = LumaColors.muted, fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
        } else {
            for (f in sortedFriends) {
                UserRow(
                    user = f,
                    onClick = { onOpenUser(f.id) },
                )
            }
        }
    }
}

/**
 * Plain muted text that cannot be tapped, used for the "in friends" and "sent" states.
 */
@Composable
private fun SmallTag(text: String) {
    Text(text, color = LumaColors.muted, fontSize = 12.sp)
}

@Composable
private fun SmallAction(text: String, gold: Boolean, onClick: () -> Unit) {
    // Clipping comes before the fill or border and before clickable, so both the background and
    // the ripple follow the rounded shape; padding comes after clickable, so the whole padded area
    // responds to taps.
    Box(
        modifier = Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (gold) Modifier.background(LumaColors.gold)
                else Modifier.border(1.dp, LumaColors.borderStrong, RoundedCornerShape(12.dp)),
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text color matches the style: goldInk on the gold fill, and softer text on the
        // outlined variant.
        Text(
            text,
            color = if (gold) LumaColors.goldInk else LumaColors.textSoft,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
