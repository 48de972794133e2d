package tech.bridarix.app.push

/** Канал, через который уведомления реально идут сейчас. */
enum class PushChannel {
    Google,
    Link,
    /** Ни один канал не работает. */
    None,
}
