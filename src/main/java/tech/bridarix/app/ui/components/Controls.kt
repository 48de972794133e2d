package tech.bridarix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.bridarix.app.ui.theme.LumaColors
import tech.bridarix.app.ui.theme.LumaFonts

/**
 * Квадратная кнопка-значок 42 dp. [active] выделяет её золотом; на светлом [background]
 * значок рисуется тёмными чернилами.
 */
@Composable
fun IconSquareButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    background: Color = LumaColors.surface,
    active: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    val tint = when {
        active -> LumaColors.gold
        background.luminance() > 0.5f -> LumaColors.goldInk
        else -> LumaColors.text
    }
    Box(
        Modifier
            .size(42.dp)
            .clip(shape)
            .background(background)
            .border(1.dp, if (active) LumaColors.gold.copy(alpha = 0.5f) else LumaColors.border, shape)
            .clickable(role = Role.Button, onClickLabel = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = tint)
    }
}

/** Главная кнопка: золотая плашка с тёмной подписью и, если задан, значком слева. */
@Composable
fun GoldButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    leadingIcon: ImageVector? = null,
) {
    Row(
        modifier
            .height(height)
            .clip(RoundedCornerShape(16.dp))
            .background(LumaColors.gold)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.let {
            Icon(it, null, Modifier.size(18.dp), tint = LumaColors.goldInk)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = LumaColors.goldInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Второстепенная кнопка: только рамка, подпись цвета [color]. */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = LumaColors.textSoft,
    borderColor: Color = LumaColors.borderStrong,
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .height(48.dp)
            .clip(shape)
            .border(1.dp, borderColor, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Карточка на поверхности с тонкой рамкой; дети идут столбцом через [spacing]. */
@Composable
fun LumaCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    contentPadding: Dp = 16.dp,
    spacing: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    Column(
        modifier
            .clip(shape)
            .background(LumaColors.surface)
            .border(1.dp, LumaColors.border, shape)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** Заголовок раздела; с [actionLabel] справа появляется золотая ссылка. */
@Composable
fun SectionHeader(title: String, actionLabel: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            Modifier.weight(1f),
            fontFamily = LumaFonts.display, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        if (actionLabel != null) {
            Text(
                actionLabel,
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onAction)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = LumaColors.gold, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}
