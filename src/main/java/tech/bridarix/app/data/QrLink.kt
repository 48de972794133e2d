package tech.bridarix.app.data

/** What a scanned or typed QR text means (see [QrLinks.parse]). */
sealed class QrLink {
    /** An `otpauth://totp/` key for the authenticator. */
    data class Authenticator(val uri: String) : QrLink()
    /** A PC sign-in QR token. */
    data class Login(val token: String) : QrLink()
    /** A friend link to a user. */
    data class Friend(val userId: Int) : QrLink()
    /** A typed or linked sign-in code. */
    data class Code(val code: String) : QrLink()
    object Unknown : QrLink()
}
