package tech.bridarix.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import tech.bridarix.app.data.LibraryGame
import tech.bridarix.app.data.api.SessionDto

/** Подтверждение входа на ПК: ждём данные устройства, вводим число, готово или ошибка. */
sealed class LoginState {
    data object Loading : LoginState()
    data object Confirm : LoginState()
    data class Done(val deviceName: String) : LoginState()
    data class Error(val title: String, val message: String) : LoginState()
}

/** Загрузка списка сеансов. */
sealed class SessionsLoad {
    data object Loading : SessionsLoad()
    data class Ready(val list: List<SessionDto>) : SessionsLoad()
    data class Failed(val message: String) : SessionsLoad()
}

/** Что завершить после подтверждения: один сеанс или все, кроме этого телефона. */
sealed class Confirm {
    data class One(val session: SessionDto) : Confirm()
    data object Others : Confirm()
}

/** Фильтр библиотеки по статусу прохождения. */
enum class GamesFilter(val title: String, private val progress: String?) {
    All("Все", null),
    Playing("Играю", "Playing"),
    Completed("Пройдено", "Completed"),
    Planned("В планах", "Planned"),
    Dropped("Брошено", "Dropped"),
    Endless("Бесконечные", "Endless");

    fun match(g: LibraryGame): Boolean = progress == null || g.progress == progress
}

/** Порядок библиотеки. */
enum class GamesSort(val title: String) {
    Hours("По часам"),
    Recent("Недавние"),
    Name("По названию"),
}

/** Вид пушей, который можно выключить; [type] — значение, которое хранит сервер. */
class PushKind(val type: String, val title: String, val text: String, val icon: ImageVector)
