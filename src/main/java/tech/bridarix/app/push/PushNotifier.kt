/*
 * Turns push payloads into Android notifications, routing each message type to one of five
 * channels that createChannels must register before anything is posted. A raw string map becomes a
 * PushMessageDto through fromData, and show then checks permission, picks the channel and builds a
 * notification whose tap opens MainActivity with the message link in EXTRA_LINK. Notifications are
 * keyed by tag, so repeated tags replace each other. linkNotification builds a separate silent,
 * ongoing notification on the link channel.
 */
package tech.bridarix.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import tech.bridarix.app.MainActivity
import tech.bridarix.app.R
import tech.bridarix.app.data.api.PushMessageDto

/**
 * Buduje powiadomienia na telefonie z treści [PushMessageDto]; kanały
 * zakłada [createChannels].
 */
object PushNotifier {

    // Jeden kanał na rodzaj sprawy.
    const val CH_SOCIAL = "social"        // zaproszenia, akceptacje, ściana
    const val CH_PLAYING = "playing"      // znajomy zaczął grać
    const val CH_SECURITY = "security"    // nowe logowanie, "approve"
    const val CH_REMINDERS = "reminders"  // wszystkie pozostałe typy
    const val CH_LINK = "link"            // stały znaczek połączenia, cichy

    private const val GOLD = 0xFFE8D9A8.toInt()

    fun createChannels(context: Context) {
        // Without a NotificationManager the method returns quietly and no channel is created.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            NotificationChannel(CH_SOCIAL, "Друзья и стена", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Заявки в друзья и записи на вашей стене"
            },
            NotificationChannel(CH_PLAYING, "Друзья в игре", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Кто из друзей запустил игру — тихо, без звука"
            },
            NotificationChannel(CH_SECURITY, "Безопасность", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Новые входы в аккаунт"
            },
            NotificationChannel(CH_REMINDERS, "Искры и напоминания", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Ежедневные искры и подколы от Luma"
            },
            NotificationChannel(CH_LINK, "Соединение Luma", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Значок фоновой связи для телефонов без сервисов Google"
                setShowBadge(false)
            },
        )
        // Registering an ID that already exists updates its name and description, but Android
        // keeps the importance the channel already has.
        mgr.createNotificationChannels(channels)
    }

    /**
     * Any unlisted or empty type, including what fromData yields for a missing "type", falls back
     * to the reminders channel.
     */
    private fun channelFor(type: String): String = when (type) {
        "friend_request", "friend_accept", "wall" -> CH_SOCIAL
        "friend_playing" -> CH_PLAYING
        "security" -> CH_SECURITY
        "approve" -> CH_SECURITY
        else -> CH_REMINDERS
    }

    /**
     * From Android 13 the runtime POST_NOTIFICATIONS grant is required first; on older versions
     * only the app-level enabled switch counts.
     */
    fun canNotify(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Missing keys become empty strings, so a payload without "title" produces a message that show
     * drops.
     */
    fun fromData(data: Map<String, String>) = PushMessageDto(
        type = data["type"].orEmpty(),
        title = data["title"].orEmpty(),
        body = data["body"].orEmpty(),
        link = data["link"].orEmpty(),
        tag = data["tag"].orEmpty(),
    )

    /**
     * Stałe, ciche powiadomienie kanału [CH_LINK]; kliknięcie otwiera [MainActivity].
     */
    fun linkNotification(context: Context): Notification {
        val tapIntent = Intent(context, MainActivity::class.java)
        // The fixed request code 0 and an intent with no extras mean every call reuses one
        // PendingIntent.
        val pending = PendingIntent.getActivity(
            context, 0, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Because it is ongoing, the user cannot swipe this notification away; it stays until it
        // is cancelled in code.
        return NotificationCompat.Builder(context, CH_LINK)
            .setSmallIcon(R.drawable.ic_stat_luma)
            .setColor(GOLD)
            .setContentTitle("Luma на связи")
            .setContentText("Уведомления без сервисов Google. Значок можно скрыть в настройках канала")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pending)
            .build()
    }

    fun show(context: Context, msg: PushMessageDto) {
        // A blank title or a missing permission means nothing is posted and nothing is reported
        // back.
        if (msg.title.isBlank() || !canNotify(context)) return
        val channel = channelFor(msg.type)

        // Zdeduplikowane po tagu: ten sam tag nadpisuje swoje powiadomienie zamiast
        // piętrzyć się w zasobniku.
        val tag = msg.tag.ifBlank { msg.type + System.currentTimeMillis() }

        // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP with SINGLE_TOP
        // reuses a running MainActivity, which then gets this intent through onNewIntent.
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_LINK, msg.link)
        }
        // The tag hash is the request code, so each tag gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes only that tag's link. A blank tag becomes type plus time,
        // for example "wall" at 123 ms gives "wall123", so such notifications are never replaced.
        val pending = PendingIntent.getActivity(
            context, tag.hashCode(), tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Security and approve messages get status category and high priority. These settings
        // matter below Android 8, where channels do not decide importance.
        val notif = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_luma)
            .setColor(GOLD)
            .setContentTitle(msg.title)
            .setContentText(msg.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg.body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setCategory(
                if (msg.type == "security" || msg.type == "approve") NotificationCompat.CATEGORY_STATUS
                else NotificationCompat.CATEGORY_SOCIAL
            )
            .setPriority(
                if (msg.type == "security" || msg.type == "approve") NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .setChannelId(channel)
            .build()

        // The id is always 1, so the tag alone decides whether a notification is new or replaces
        // an older one.
        NotificationManagerCompat.from(context).notify(tag, 1, notif)
    }

    /** Extra niosące adres, na który wejść po kliknięciu. Odczytuje go MainActivity. */
    const val EXTRA_LINK = "luma_link"
}
