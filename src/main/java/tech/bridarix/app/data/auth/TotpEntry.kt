package tech.bridarix.app.data.auth

import kotlinx.serialization.Serializable

/**
 * A 2FA key read from an `otpauth://totp/` URI or typed by hand, before (and while) it is stored.
 * [title] is the issuer (the service), [secret] the key in Base32 without spaces or padding,
 * [algorithm] one of SHA1, SHA256, SHA512.
 */
@Serializable
data class TotpEntry(
    val title: String,
    val account: String,
    val secret: String,
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
)
