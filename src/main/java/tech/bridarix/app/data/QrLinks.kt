/*
 * Builds friend-invite QR URLs and classifies scanned QR text. parse tries otpauth TOTP URIs, then
 * known URL prefixes, then a bare code, so a prefixed URL with an unknown path gives Unknown.
 */
package tech.bridarix.app.data

// ── روابط QR ──

object QrLinks {
    private const val BASE = "https://qr.example/q/"
    /**
     * Accepts 4 to 32 letters, digits or hyphens, not starting with a hyphen; the anchors force a
     * whole-string match.
     */
    private val codeRegex = Regex("^[A-Z0-9][A-Z0-9-]{3,31}$")

    /** رابط إضافة صديق. */
    fun friend(userId: Int): String = "${BASE}f/$userId"

    /** يحلّل نصّ QR إلى نوع واضح. */
    fun parse(raw: String): QrLink {
        val v = raw.trim()
        val lower = v.lowercase()
        // رابط otpauth لتطبيق Authenticator
        if (lower.startsWith("otpauth://totp/")) return QrLink.Authenticator(v)
        val useful = listOf(BASE, "http://qr.example/q/", "qr.example/q/")
        val base = useful.firstOrNull { lower.startsWith(it) }
        if (base != null) {
            // For "qr.example/q/f/42" this gives ["f", "42"]; limit 2 keeps any further slashes
            // inside the second part.
            val parts = v.substring(base.length).trim('/').split('/', limit = 2)
            if (parts.size == 2 && parts[1].isNotBlank()) {
                when (parts[0].lowercase()) {
                    "login" -> return QrLink.Login(parts[1])
                    "f" -> parts[1].toIntOrNull()?.let { return QrLink.Friend(it) }
                    "code" -> return QrLink.Code(parts[1].uppercase())
                }
            }
            return QrLink.Unknown
        }
        // Spaces are removed, so a typed "ab12 cd" becomes code AB12CD.
        val bare = v.uppercase().replace(" ", "")
        if (isCodeFormat(bare)) return QrLink.Code(bare)
        return QrLink.Unknown
    }

    /** هل النص بصيغة رمز صالحة (بعد إزالة المسافات). */
    fun isCodeFormat(code: String): Boolean = codeRegex.containsMatchIn(code.uppercase().replace(" ", ""))
}
