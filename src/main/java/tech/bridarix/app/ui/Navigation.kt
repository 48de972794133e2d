package tech.bridarix.app.ui

import tech.bridarix.app.data.LibraryGame

/** Вкладки нижней панели; город — глобус в центре. */
enum class Tab { Home, Games, City, Friends, Profile }

/** Экраны поверх вкладок; складываются в стек, «Назад» снимает верхний. */
sealed class Overlay {
    data object EditProfile : Overlay()
    data object Sessions : Overlay()
    data object Remote : Overlay()
    data object Notifications : Overlay()
    /** Сканер QR; [myCode] — показать и свой QR для друзей. */
    data class Scan(val myCode: Boolean) : Overlay()
    /** Подтверждение входа на ПК по QR-токену. */
    data class LoginConfirm(val token: String) : Overlay()
    /** Подтверждение входа, ожидающего на сервере, по ключу. */
    data class LoginApprove(val key: String) : Overlay()
    /** Добавление кода 2FA из `otpauth://` ссылки. */
    data class AddAuthenticator(val uri: String) : Overlay()
    data class UserProfile(val id: Int) : Overlay()
    data class Game(val userId: Int, val game: LibraryGame) : Overlay()
}
