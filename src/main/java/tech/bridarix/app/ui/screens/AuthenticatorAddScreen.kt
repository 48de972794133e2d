/*
 * Shows the screen for adding a two-factor code from a scanned QR: it parses the URI, asks for
 * device authentication before saving, and then shows the live code. The parsed `entry` and the
 * `savedLabel` state decide which of three views is drawn: an invalid QR, a save confirmation, or
 * the saved result. `savedLabel` is the target of `AnimatedContent`, so a successful save animates
 * from the confirmation view to the result view. The private helpers below draw the background
 * glow, the heading pair, the service card and the feature bullets.
 */
package tech.bridarix.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.bridarix.app.data.auth.LumaAuthenticator
import tech.bridarix.app.data.auth.TotpLabel
import tech.bridarix.app.ui.components.AuthenticatorUnlock
import tech.bridarix.app.ui.components.DeviceAuthResult
import tech.bridarix.app.ui.components.GoldButton
import tech.bridarix.app.ui.components.IconSquareButton
import tech.bridarix.app.ui.components.LiveCode
import tech.bridarix.app.ui.components.OutlineButton
import tech.bridarix.app.ui.components.rememberDeviceAuth
import tech.bridarix.app.ui.icons.LumaIcons
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Экран добавления кода двухфакторной защиты из отсканированного QR.
 */
@Composable
fun AuthenticatorAddScreen(
  uri: String,
  onBack: () -> Unit,
  onOpenCodes: () -> Unit,
) {
  // Parsing runs again only when `uri` changes. A null result selects the "QR не подходит" branch
  // below.
  val entry = remember(uri) { LumaAuthenticator.parse(uri) }

  // Сохранение подтверждается отпечатком или кодом блокировки.
  val auth = rememberDeviceAuth()

  // Stays null until a save goes through, so it decides whether the confirmation or the result
  // view is shown. `authError` is reset at the start of every save attempt, so an old failure
  // message does not survive a retry.
  var savedLabel by remember { mutableStateOf<TotpLabel?>(null) }
  var authError by remember { mutableStateOf<String?>(null) }

  // Ключ для того же сервиса и аккаунта уже есть в Luma?
  val alreadyAdded = remember(entry) {
    // Matches an existing key when both the issuer and the account match, ignoring case. For
    // example, a stored "GitHub"/"me" matches a new "github"/"ME". The `remember(entry)` key means
    // this is recomputed only when `entry` changes.
    entry != null && LumaAuthenticator.labels.any {
      it.issuer.equals(entry.title, ignoreCase = true) &&
        it.account.equals(entry.account, ignoreCase = true)
    }
  }

  // The canvas is declared before the column, so the glow is painted underneath all the content.
  Box(Modifier.fillMaxSize().background(LumaColors.bg)) {
    Canvas(Modifier.fillMaxSize()) { drawGoldGlow() }
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .statusBarsPadding()
        .navigationBarsPadding()
        .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
      // ── top bar ──
      Row(
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconSquareButton(
          icon = LumaIcons.back,
          contentDescription = "Назад",
          onClick = onBack,
        )
        Text(
          text = "Код двухфакторной защиты",
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = LumaFonts.display,
          modifier = Modifier.padding(start = 12.dp),
        )
      }
      Spacer(Modifier.height(36.dp))

      // The content lambda reads its own `label` parameter instead of `savedLabel`. This lets the
      // outgoing view keep its old state while the transition runs.
      AnimatedContent(
        targetState = savedLabel,
        label = "authAdd",
      ) { label ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          // The accent colour and the icon both follow `label`: the `online` colour with a check
          // once the code is saved, and gold with a key before that.
          val accent = if (label != null) LumaColors.online else LumaColors.gold
          Box(
            modifier = Modifier
              .size(84.dp)
              .clip(RoundedCornerShape(26.dp))
              .background(accent.copy(alpha = 0.14f))
              .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(26.dp)),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              imageVector = if (label != null) LumaIcons.check else LumaIcons.key,
              contentDescription = null,
              modifier = Modifier.size(38.dp),
              tint = accent,
            )
          }
          Spacer(Modifier.height(18.dp))
          // `entry == null` is checked first, so `entry` is smart-cast to non-null in the two
          // branches after it.
          when {
            entry == null -> {
              Title(
                title = "QR не подходит",
                text = "Это не код двухфакторной защиты. Откройте на ПК включение 2FA и отсканируйте QR оттуда",
              )
              Spacer(Modifier.height(24.dp))
              GoldButton("Назад", onBack, Modifier.fillMaxWidth(), height = 54.dp)
            }

            label == null -> {
              Title(
                title = "Сохранить код в Luma?",
                text = "Телефон станет вашим аутентификатором: коды для входа будут прямо здесь, без отдельного приложения",
              )
              Spacer(Modifier.height(20.dp))
              // `replaces` comes from `alreadyAdded` and switches on the replacement warning
              // inside the card.
              InfoCard(
                issuer = entry.title,
                account = entry.account,
                replaces = alreadyAdded,
              )
              Spacer(Modifier.height(14.dp))
              Bullet(LumaIcons.lock, "Ключ шифруется и хранится только на этом телефоне")
              Bullet(LumaIcons.fingerprint, "Коды открываются отпечатком или кодом блокировки")
              Bullet(LumaIcons.shield, "Работает без интернета, как Google Authenticator")
              Spacer(Modifier.height(24.dp))
              // The callback handles `DeviceAuthResult.Failed` by showing an error and leaving
              // `savedLabel` unchanged. Every other result adds the entry, stores the returned
              // label and calls `AuthenticatorUnlock.open()`.
              GoldButton(
                text = "Сохранить в Luma",
                onClick = {
                  authError = null
                  auth.request(
                    title = "Сохранить код 2FA",
                    subtitle = "Подтвердите, что это вы",
                  ) { result ->
                    when (result) {
                      DeviceAuthResult.Failed -> authError = "Проверка не пройдена — код не сохранён"
                      else -> {
                        // The label returned by `add` becomes the new `AnimatedContent` target. A
                        // non-null value switches the screen to the "Код сохранён!" branch.
                        savedLabel = LumaAuthenticator.add(entry)
                        AuthenticatorUnlock.open()
                      }
                    }
                  }
                },
                leadingIcon = LumaIcons.fingerprint,
                modifier = Modifier.fillMaxWidth(),
                height = 56.dp,
              )
              // This text appears only while an error is set. It is cleared the next time the save
              // button is pressed.
              authError?.let {
                Text(
                  text = it,
                  color = LumaColors.warning,
                  fontSize = 12.sp,
                  modifier = Modifier.padding(top = 10.dp),
                )
              }
              Spacer(Modifier.height(10.dp))
              OutlineButton(
                text = "Отмена",
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
              )
            }

            else -> {
              Title(
                title = "Код сохранён!",
                text = "Теперь введите этот код на компьютере — так включение защиты завершится",
              )
              Spacer(Modifier.height(22.dp))
              // The live code is built from the stored label, not from the parsed entry.
              LiveCode(entry = label, fontSize = 38.sp)
              Spacer(Modifier.height(14.dp))
              Text(
                text = "Дальше коды всегда в профиле → ⋮ → «Устройства и вход»",
                color = LumaColors.muted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
              )
              Spacer(Modifier.height(24.dp))
              // "Готово" and "Отмена" both leave through `onBack`. Only "Открыть все коды" goes on
              // to the code list.
              GoldButton("Готово", onBack, Modifier.fillMaxWidth(), height = 54.dp)
              Spacer(Modifier.height(10.dp))
              OutlineButton(
                text = "Открыть все коды",
                onClick = onOpenCodes,
                modifier = Modifier.fillMaxWidth(),
              )
            }
          }
        }
      }
      Spacer(Modifier.height(20.dp))
    }
  }
}

/** Радиальное золотое свечение, центр выше середины экрана. */
private fun DrawScope.drawGoldGlow() {
  // The gradient and the circle share the same centre and radius, so the gold fades to transparent
  // exactly at the circle's edge. On a 1080×2400 canvas, the centre is (540, 528) and the radius
  // is 972.
  drawCircle(
    brush = Brush.radialGradient(
      colors = listOf(LumaColors.gold.copy(alpha = 0.16f), Color.Transparent),
      center = Offset(size.width / 2f, size.height * 0.22f),
      radius = size.width * 0.9f,
    ),
    radius = size.width * 0.9f,
    center = Offset(size.width / 2f, size.height * 0.22f),
  )
}

/**
 * Draws a bold centred heading with a muted explanation under it. Horizontal centring comes from
 * the calling `Column`.
 */
@Composable
private fun Title(title: String, text: String) {
  Text(
    text = title,
    fontSize = 22.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = LumaFonts.display,
    textAlign = TextAlign.Center,
  )
  Text(
    text = text,
    color = LumaColors.muted,
    fontSize = 14.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp),
  )
}

/**
 * Draws a rounded, bordered card with the service name, the account and, optionally, a warning
 * that an existing key for this account will be replaced.
 */
@Composable
private fun InfoCard(issuer: String, account: String, replaces: Boolean) {
  val shape = RoundedCornerShape(18.dp)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(shape)
      .background(LumaColors.surface)
      .border(1.dp, LumaColors.border, shape)
      .padding(16.dp),
  ) {
    // issuer + золотая «LUMA»-пилюля справа
    Row(verticalAlignment = Alignment.CenterVertically) {
      // `weight(1f)` gives the name all the width left over, which pushes the "LUMA" pill to the
      // right edge. A blank issuer is shown as "Без названия".
      Text(
        text = issuer.ifBlank { "Без названия" },
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.weight(1f),
      )
      // The pill appears only when the issuer is "Luma", ignoring case.
      if (issuer.equals("Luma", ignoreCase = true)) {
        Text(
          text = "LUMA",
          color = LumaColors.goldInk,
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold,
          modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(LumaColors.gold)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        )
      }
    }
    // A blank account is left out entirely. Any other account is shown with an "@" in front of it.
    if (account.isNotBlank()) {
      Text(
        text = "@$account",
        color = LumaColors.muted,
        fontSize = 13.sp,
      )
    }
    // Ключ того же сервиса и аккаунта уже сохранён — предупреждаем о замене.
    if (replaces) {
      Text(
        text = "Заменит старый код для этого аккаунта — после повторного включения 2FA он уже не работает",
        color = LumaColors.warning,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 8.dp),
      )
    }
  }
}

/**
 * Draws one row with a small gold icon, a fixed 12 dp gap and soft-coloured text.
 */
@Composable
private fun Bullet(icon: ImageVector, text: String) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 4.dp, vertical = 5.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      imageVector = icon,
      contentDescription = null,
      tint = LumaColors.gold,
      modifier = Modifier.size(17.dp),
    )
    Spacer(Modifier.width(12.dp))
    Text(
      text = text,
      color = LumaColors.textSoft,
      fontSize = 13.sp,
    )
  }
}
