package tech.bridarix.app.data

/** A screen's data while it loads, once it has loaded, or when loading failed. */
sealed class Load<out T> {
    object Loading : Load<Nothing>()
    data class Success<out T>(val value: T) : Load<T>()
    data class Error(val message: String) : Load<Nothing>()
}
