package tech.bridarix.app.data.auth

/**
 * What the UI shows of a stored 2FA key: never the secret itself. [period] is the code's life in
 * seconds; [isLuma] marks the code of the Luma account itself.
 */
data class TotpLabel(
    val id: String,
    val issuer: String,
    val account: String,
    val period: Int,
    val isLuma: Boolean,
)
