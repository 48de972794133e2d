package tech.bridarix.app.push

/** Как доставлять уведомления: выбор пользователя на экране уведомлений. */
enum class PushMode {
    /** Google, если он есть на телефоне, иначе своё соединение. */
    Auto,
    /** Только Google. */
    Google,
    /** Своё соединение Luma ([LumaLinkService]). */
    Link,
}
