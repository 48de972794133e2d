package tech.bridarix.app.data.api

/**
 * The outcome of one backend call: the decoded value, or the failure with the server's message,
 * its error code and the HTTP status (0 when no answer came, code "offline").
 */
sealed class ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>()
    data class Fail(val message: String, val code: String, val status: Int) : ApiResult<Nothing>()
}
