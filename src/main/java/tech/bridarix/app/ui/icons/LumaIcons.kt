package tech.bridarix.app.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Значки Luma: простые сплошные силуэты на сетке 24×24, каждый — один путь. Цвет задаёт `tint`
 * у `Icon`.
 */
object LumaIcons {
    private fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(path), fill = SolidColor(Color.Black))
            .build()

    val back = icon("back", "M15.5 3.5L17.6 5.6L11.2 12L17.6 18.4L15.5 20.5L7 12Z")
    val bell = icon("bell", "M12 2C8.7 2 6.5 4.7 6.5 8V13L4 16.5V18H20V16.5L17.5 13V8C17.5 4.7 15.3 2 12 2ZM9.5 19.5H14.5C14.5 20.9 13.4 22 12 22C10.6 22 9.5 20.9 9.5 19.5Z")
    val camera = icon("camera", "M3 7H7.5L9.5 4H14.5L16.5 7H21V20H3Z")
    val check = icon("check", "M9 15.2L19.6 4.6L21.7 6.7L9 19.4L2.3 12.7L4.4 10.6Z")
    val city = icon("city", "M2 21V11L6 8V4H10V12H13V7L17 4L21 7V21Z")
    val close = icon("close", "M6.4 4.3L12 9.9L17.6 4.3L19.7 6.4L14.1 12L19.7 17.6L17.6 19.7L12 14.1L6.4 19.7L4.3 17.6L9.9 12L4.3 6.4Z")
    val edit = icon("edit", "M4 20L5 15L15.5 4.5L19.5 8.5L9 19Z")
    val fingerprint = icon("fingerprint", "M12 2C7.6 2 5 5.4 5 9.5V15C5 19 8 22 12 22C16 22 19 19 19 15V9.5C19 5.4 16.4 2 12 2Z")
    val friends = icon("friends", "M8 4A3.5 3.5 0 1 1 8 11A3.5 3.5 0 1 1 8 4ZM16.5 5A3 3 0 1 1 16.5 11A3 3 0 1 1 16.5 5ZM1 20C1 16 4 13 8 13C12 13 15 16 15 20ZM16 20C16 17.5 15.3 15.4 13.9 13.8C14.7 13.3 15.6 13 16.5 13C20 13 23 15.5 23 19V20Z")
    val gamepad = icon("gamepad", "M6 7H18C20.8 7 22.5 9.5 22.5 13C22.5 16.5 21.5 18.5 19.5 18.5C18 18.5 17 17 16 15.5H8C7 17 6 18.5 4.5 18.5C2.5 18.5 1.5 16.5 1.5 13C1.5 9.5 3.2 7 6 7Z")
    val games = icon("games", "M3 3H11V11H3ZM13 3H21V11H13ZM3 13H11V21H3ZM13 13H21V21H13Z")
    val home = icon("home", "M12 3L2 12H5V21H10V15H14V21H19V12H22Z")
    val key = icon("key", "M7 7A5 5 0 1 1 7 17A5 5 0 1 1 7 7ZM10 10.5H22V13.5H20V17H17V13.5H10Z")
    val lock = icon("lock", "M5 10H19V22H5ZM7.5 9.5V7A4.5 4.5 0 0 1 16.5 7V9.5H14V7A2 2 0 0 0 10 7V9.5Z")
    val logout = icon("logout", "M3 3H13V7H11V5H5V19H11V17H13V21H3ZM16 7L21 12L16 17V13.5H9V10.5H16Z")
    val monitor = icon("monitor", "M2 4H22V16H14V19H17V21H7V19H10V16H2Z")
    val phone = icon("phone", "M7 1H17C18.1 1 19 1.9 19 3V21C19 22.1 18.1 23 17 23H7C5.9 23 5 22.1 5 21V3C5 1.9 5.9 1 7 1Z")
    val profile = icon("profile", "M12 3A4.5 4.5 0 1 1 12 12A4.5 4.5 0 1 1 12 3ZM3 21C3 16.6 7 14 12 14C17 14 21 16.6 21 21Z")
    val qr = icon("qr", "M3 3H10V10H3ZM14 3H21V10H14ZM3 14H10V21H3ZM14 14H17V17H14ZM18 18H21V21H18ZM18 14H21V16H18ZM14 19H16V21H14Z")
    val refresh = icon("refresh", "M12 4A8 8 0 1 0 20 12H17.5A5.5 5.5 0 1 1 12 6.5V9.5L16.5 5.25L12 1Z")
    val shield = icon("shield", "M12 2L20 5V11C20 16 16.5 20.5 12 22C7.5 20.5 4 16 4 11V5Z")
    val sparkle = icon("sparkle", "M12 2C12.8 7.5 16.5 11.2 22 12C16.5 12.8 12.8 16.5 12 22C11.2 16.5 7.5 12.8 2 12C7.5 11.2 11.2 7.5 12 2Z")
    val warning = icon("warning", "M12 2L23 21H1Z")
}
