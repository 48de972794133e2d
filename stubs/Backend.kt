/*
 * Stand-in for the maker's backend server (https://app-backend.example: the API under /api/..., media
 * under /media/...). It serves exactly the requests LumaApi and RemoteImages make and does the work in
 * memory, starting from stubs/seed.json: users and passwords, tokens with refresh, friends and requests,
 * presence, sparks with the daily claim, libraries, Steam stats and achievements, walls, owned cosmetics,
 * profile and cosmetics updates, uploaded images, sessions, login approval, QR sign-in with number
 * matching, push settings, the pushes it raises, and the city's state. Errors answer {"code","message"}.
 */
package tech.bridarix.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

class Backend(seed: JsonObject) {
    class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")
    class Session(val id: String, val userId: Int, val platform: String, val deviceName: String, val ip: String, val startedAt: String, var lastActiveAt: String)
    class Request(val id: Int, val from: Int, val to: Int)
    class QrLogin(val token: String, val code: String, val deviceName: String, val number: Int)
    class Approval(val key: String, val userId: Int, val deviceName: String, val platform: String, val number: Int)

    /** Delivers a push to a user's linked devices (the push hub); answers how many got it. */
    var push: (userId: Int, msg: JsonObject) -> Int = { _, _ -> 0 }

    /** Users as UserDto JSON; passwords and two-factor flags apart. */
    val users = LinkedHashMap<Int, JsonObject>()
    private val passwords = HashMap<Int, String>()
    private val totp = HashMap<Int, Boolean>()
    val friendships = HashSet<Set<Int>>()
    val requests = ArrayList<Request>()
    private val playing = HashMap<Int, JsonObject>()
    private val libraries = HashMap<Int, JsonElement>()
    private val steam = HashMap<Int, JsonElement>()
    private val achievements = HashMap<String, JsonElement>()
    private val walls = ArrayList<JsonObject>()
    private val sparkBalance = HashMap<Int, Int>()
    private val claims = HashMap<Int, MutableSet<LocalDate>>()
    private val owned = HashMap<Int, MutableList<String>>()
    val sessions = ArrayList<Session>()
    private val access = HashMap<String, Pair<String, Long>>()   // token -> session id, expiry ms
    private val refresh = HashMap<String, String>()              // token -> session id
    private val approvalOn = HashMap<Int, Boolean>()
    val approvals = ArrayList<Approval>()
    val qrLogins = ArrayList<QrLogin>()
    private val pushOff = HashMap<Int, List<String>>()
    private val city = HashMap<String, JsonElement>()
    private val media = HashMap<String, Pair<ByteArray, String>>()
    private var nextId = 100

    init {
        val today = LocalDate.now()
        fun ints(e: JsonElement?) = e?.jsonArray?.map { it.jsonPrimitive.int }.orEmpty()
        seed["users"]!!.jsonArray.map { it.jsonObject }.forEach { u ->
            val id = u["id"]!!.jsonPrimitive.int
            passwords[id] = u["password"]!!.jsonPrimitive.content
            totp[id] = u["totpEnabled"]?.jsonPrimitive?.boolean ?: false
            users[id] = JsonObject(u - "password" - "totpEnabled")
        }
        seed["friends"]!!.jsonArray.forEach { friendships += ints(it).toSet() }
        seed["requests"]!!.jsonArray.map { it.jsonObject }.forEach {
            requests += Request(it["id"]!!.jsonPrimitive.int, it["from"]!!.jsonPrimitive.int, it["to"]!!.jsonPrimitive.int)
        }
        seed["playing"]!!.jsonArray.map { it.jsonObject }.forEach {
            val since = OffsetDateTime.now().minusMinutes(it["minutesAgo"]!!.jsonPrimitive.int.toLong()).truncatedTo(ChronoUnit.SECONDS)
            playing[it["userId"]!!.jsonPrimitive.int] = JsonObject(it - "minutesAgo" + ("startedAt" to JsonPrimitive(since.toString())))
        }
        seed["libraries"]!!.jsonObject.forEach { (id, lib) -> libraries[id.toInt()] = lib }
        seed["steam"]!!.jsonObject.forEach { (id, st) -> steam[id.toInt()] = st }
        seed["achievements"]!!.jsonObject.forEach { (id, games) -> games.jsonObject.forEach { (app, list) -> achievements["$id/$app"] = list } }
        seed["walls"]!!.jsonArray.forEach { walls += JsonObject(it.jsonObject + ("id" to JsonPrimitive(nextId++))) }
        seed["sparks"]!!.jsonObject.forEach { (id, s) ->
            sparkBalance[id.toInt()] = s.jsonObject["balance"]!!.jsonPrimitive.int
            claims[id.toInt()] = ints(s.jsonObject["claimedDaysAgo"]).map { today.minusDays(it.toLong()) }.toMutableSet()
        }
        seed["sessions"]!!.jsonArray.map { it.jsonObject }.forEach {
            fun f(k: String) = it[k]!!.jsonPrimitive.content
            sessions += Session(f("id"), it["userId"]!!.jsonPrimitive.int, f("platform"), f("deviceName"), f("ip"), f("startedAt"), f("lastActiveAt"))
        }
        seed["qrLogins"]!!.jsonArray.map { it.jsonObject }.forEach {
            qrLogins += QrLogin(it["token"]!!.jsonPrimitive.content, it["code"]!!.jsonPrimitive.content, it["deviceName"]!!.jsonPrimitive.content, it["number"]!!.jsonPrimitive.int)
        }
    }

    /** Grants a shop item (frame, cosmetic set or `nick_<key>` id) to a user, as a purchase would. */
    @Synchronized
    fun grant(userId: Int, itemId: String) { owned.getOrPut(userId) { ArrayList() } += itemId }

    /** The user an access token belongs to, or null when it is unknown or expired (the hubs' check). */
    @Synchronized
    fun userFor(token: String?): Int? = sessionFor(token)?.userId

    private fun sessionFor(token: String?): Session? {
        val (sid, until) = access[token ?: return null] ?: return null
        if (System.currentTimeMillis() > until) return null
        return sessions.firstOrNull { it.id == sid }
    }

    private fun now() = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun ok(v: JsonElement = JsonObject(emptyMap())) = Reply(200, v.toString().toByteArray())
    private fun fail(status: Int, code: String, message: String) =
        Reply(status, buildJsonObject { put("code", code); put("message", message) }.toString().toByteArray())
    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { (k, v) ->
        k to when (v) { null -> JsonNull; is JsonElement -> v; is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    })
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    private fun update(id: Int, vararg kv: Pair<String, Any?>) { users[id] = JsonObject(users[id]!! + obj(*kv)) }
    private fun nick(id: Int) = users[id]?.str("nickname").orEmpty()
    private fun friendsOf(id: Int) = users.values.filter { setOf(id, it["id"]!!.jsonPrimitive.int) in friendships }

    private fun newTokens(s: Session): Reply {
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        access[a] = s.id to System.currentTimeMillis() + 3_600_000; refresh[r] = s.id
        return ok(obj("accessToken" to a, "refreshToken" to r, "expiresIn" to 3600, "userId" to s.userId))
    }

    private fun endSession(id: String) {
        sessions.removeAll { it.id == id }
        access.values.removeAll { it.first == id }; refresh.values.removeAll { it == id }
    }

    private fun notify(userId: Int, type: String, title: String, body: String, link: String, tag: String): Int =
        if (type in pushOff[userId].orEmpty()) 0
        else push(userId, obj("type" to type, "title" to title, "body" to body, "link" to link, "tag" to tag))

    /** One API call; [path] starts with /api/, [bearer] is the access token of the Authorization header. */
    @Synchronized
    fun api(method: String, path: String, query: (String) -> String?, body: ByteArray, type: String?, bearer: String?): Reply {
        val segs = path.removePrefix("/api/").split('/')
        fun on(pattern: String): List<String>? {
            val (m, p) = pattern.split(' ')
            val ps = p.split('/')
            if (m != method || ps.size != segs.size) return null
            if (ps.indices.any { ps[it] != "*" && ps[it] != segs[it] }) return null
            return ps.indices.filter { ps[it] == "*" }.map { segs[it] }
        }
        val element = runCatching { Json.parseToJsonElement(String(body)) }.getOrNull()
        val json = element as? JsonObject ?: JsonObject(emptyMap())

        on("POST auth/login")?.let { return login(json) }
        on("POST auth/refresh")?.let {
            val sid = refresh.remove(json.str("refreshToken")) ?: return fail(401, "bad_refresh", "Сессия завершена — войдите снова")
            return newTokens(sessions.first { it.id == sid })
        }
        val s = sessionFor(bearer) ?: return fail(401, "unauthorized", "Войдите снова")
        val me = s.userId
        s.lastActiveAt = now()

        on("POST auth/logout")?.let { endSession(s.id); return ok() }
        on("GET me")?.let { return ok(obj("profile" to users[me], "totpEnabled" to totp[me])) }
        on("GET users/search")?.let {
            val q = query("q").orEmpty().trim().lowercase()
            return ok(JsonArray(users.values.filter {
                it["id"]!!.jsonPrimitive.int != me && (it.str("nickname")!!.lowercase().contains(q) || it.str("username")!!.lowercase().contains(q))
            }))
        }
        on("GET users/*")?.let { (id) -> return users[id.toIntOrNull()]?.let { ok(it) } ?: fail(404, "not_found", "Пользователь не найден") }
        on("GET users/*/friends")?.let { (id) -> return ok(JsonArray(friendsOf(id.toInt()))) }
        on("GET users/*/library")?.let { (id) -> return ok(libraries[id.toInt()] ?: obj("games" to JsonArray(emptyList()))) }
        on("GET users/*/steam")?.let { (id) -> return ok(steam[id.toInt()] ?: obj("linked" to false)) }
        on("GET users/*/steam/*/achievements")?.let { (id, app) -> return ok(achievements["$id/$app"] ?: JsonArray(emptyList())) }
        on("GET users/*/comments")?.let { (id) ->
            return ok(JsonArray(walls.filter { it["wall"]!!.jsonPrimitive.int == id.toInt() }.sortedByDescending { it.str("createdAt") }.map { c ->
                val a = users[c["author"]!!.jsonPrimitive.int]!!
                obj("id" to c["id"], "authorUserId" to a["id"], "authorNickname" to a["nickname"], "authorAvatarUrl" to a["avatarUrl"],
                    "authorFrameId" to a["avatarFrameId"], "authorNickStyle" to a["nickStyle"], "text" to c["text"], "createdAt" to c["createdAt"])
            }))
        }

        on("GET friends")?.let { return ok(JsonArray(friendsOf(me))) }
        on("GET friends/playing")?.let { return ok(JsonArray(playing.filterKeys { setOf(me, it) in friendships }.values.toList())) }
        on("GET friends/requests")?.let {
            return ok(JsonArray(requests.filter { it.to == me }.map {
                obj("id" to it.id, "fromUserId" to it.from, "fromNickname" to nick(it.from), "fromAvatarUrl" to users[it.from]!!["avatarUrl"])
            }))
        }
        on("POST friends/requests")?.let {
            val to = json["userId"]?.jsonPrimitive?.intOrNull
            return when {
                to == null || to !in users -> fail(404, "not_found", "Пользователь не найден")
                to == me -> fail(400, "self", "Это вы")
                setOf(me, to) in friendships -> fail(409, "already_friends", "Вы уже друзья")
                requests.any { it.from == me && it.to == to } -> fail(409, "already_sent", "Заявка уже отправлена")
                else -> requests.firstOrNull { it.from == to && it.to == me }?.let { accept(it) } ?: run {
                    val r = Request(nextId++, me, to).also { requests += it }
                    notify(to, "friend_request", "Заявка в друзья", "${nick(me)} хочет добавить вас в друзья", "friends", "friend_request:${r.id}")
                    ok()
                }
            }
        }
        on("POST friends/requests/*/accept")?.let { (id) ->
            return requests.firstOrNull { it.id == id.toIntOrNull() && it.to == me }?.let { accept(it) } ?: fail(404, "not_found", "Заявка не найдена")
        }
        on("POST friends/requests/*/decline")?.let { (id) ->
            return if (requests.removeAll { it.id == id.toIntOrNull() && it.to == me }) ok() else fail(404, "not_found", "Заявка не найдена")
        }

        on("GET me/frames")?.let { return ok(obj("frames" to JsonArray(owned[me].orEmpty().map { JsonPrimitive(it) }))) }
        on("PUT me/profile")?.let {
            val nickname = json.str("nickname")?.trim().orEmpty()
            if (nickname.isEmpty()) return fail(400, "bad_nickname", "Ник не может быть пустым")
            update(me, "nickname" to nickname, "bio" to json.str("bio").orEmpty().trim()); return ok()
        }
        on("PUT me/appearance")?.let {
            update(me, "avatarFrameId" to json.str("frameId").orEmpty(), "accentId" to json.str("accentId").orEmpty(),
                "bannerSetId" to json.str("bannerSetId").orEmpty(), "nickStyle" to json.str("nickStyle").orEmpty(), "badgeId" to json.str("badgeId").orEmpty())
            return ok()
        }
        for (kind in listOf("avatar", "banner")) {
            val field = kind + "Url"
            on("PUT me/$kind")?.let {
                if (body.isEmpty()) return fail(400, "empty", "Пустой файл")
                users[me]!!.str(field)?.let { media.remove(it) }
                val url = "/media/u/$me/$kind-${nextId++}." + (type ?: "image/jpeg").substringAfter('/').substringBefore(';')
                media[url] = body to (type ?: "image/jpeg")
                update(me, field to url); return ok()
            }
            on("DELETE me/$kind")?.let { users[me]!!.str(field)?.let { media.remove(it) }; update(me, field to null); return ok() }
        }

        on("GET sparks")?.let { return ok(sparks(me)) }
        on("POST sparks/daily")?.let {
            val days = claims.getOrPut(me) { HashSet() }
            val today = LocalDate.now()
            if (today in days) return fail(409, "already_claimed", "Сегодня искры уже забраны — приходите завтра")
            val before = sparks(me)
            val amount = before["nextDaily"]!!.jsonPrimitive.int
            days += today
            sparkBalance[me] = (sparkBalance[me] ?: 0) + amount
            // The claim that reaches the week's goal also pays the weekly bonus.
            if (!before["weeklyClaimed"]!!.jsonPrimitive.boolean && sparks(me)["weeklyClaimed"]!!.jsonPrimitive.boolean) sparkBalance[me] = sparkBalance[me]!! + WEEKLY
            return ok(obj("amount" to amount, "sparks" to sparks(me)))
        }
        if (segs[0] == "city" && segs.size > 1) {
            val key = "$me/" + segs.drop(1).joinToString("/")
            return when (method) {
                "GET" -> city[key]?.let { ok(it) } ?: Reply(200, ByteArray(0))
                else -> { city[key] = element ?: JsonNull; ok(city[key]!!) }
            }
        }

        on("GET sessions")?.let {
            return ok(JsonArray(sessions.filter { it.userId == me }.sortedByDescending { it == s }.map {
                obj("id" to it.id, "isCurrent" to (it == s), "platform" to it.platform, "deviceName" to it.deviceName,
                    "lastActiveAt" to it.lastActiveAt, "startedAt" to it.startedAt, "ip" to it.ip)
            }))
        }
        on("DELETE sessions/*")?.let { (id) ->
            if (sessions.none { it.id == id && it.userId == me }) return fail(404, "not_found", "Сеанс уже завершён")
            endSession(id); return ok()
        }
        on("POST sessions/revoke-others")?.let {
            val others = sessions.filter { it.userId == me && it != s }
            others.forEach { endSession(it.id) }
            return ok(obj("revoked" to others.size))
        }
        on("GET auth/login-approval")?.let { return ok(approvalSetting(s)) }
        on("PUT auth/login-approval")?.let {
            approvalOn[me] = json["enabled"]?.jsonPrimitive?.boolean ?: false; return ok(approvalSetting(s))
        }
        on("GET auth/approvals")?.let { return ok(JsonArray(approvals.filter { it.userId == me }.map { obj("key" to it.key, "deviceName" to it.deviceName) })) }
        on("GET auth/approvals/*")?.let { (key) ->
            return approvals.firstOrNull { it.key == key && it.userId == me }?.let { ok(obj("deviceName" to it.deviceName)) }
                ?: fail(404, "not_found", "Запрос на вход не найден или устарел")
        }
        on("POST auth/approvals/*/approve")?.let { (key) ->
            val a = approvals.firstOrNull { it.key == key && it.userId == me } ?: return fail(404, "not_found", "Запрос на вход не найден или устарел")
            if (json["number"]?.jsonPrimitive?.intOrNull != a.number) return fail(400, "qr_mismatch", "Число не совпадает с тем, что на экране входа")
            approvals -= a
            sessions += Session("s${nextId++}", me, a.platform, a.deviceName, "127.0.0.1", now(), now())
            return ok()
        }
        on("GET auth/qr/*")?.let { (token) -> return qr(token)?.let { ok(obj("deviceName" to it.deviceName)) } ?: fail(404, "qr_expired", "Код устарел — обновите его на ПК") }
        on("POST auth/qr/*/approve")?.let { (token) ->
            val q = qr(token) ?: return fail(404, "qr_expired", "Код устарел — обновите его на ПК")
            if (json["number"]?.jsonPrimitive?.intOrNull != q.number) return fail(400, "qr_mismatch", "Число не совпадает с тем, что на экране ПК")
            qrLogins -= q
            sessions += Session("s${nextId++}", me, "windows", q.deviceName, "127.0.0.1", now(), now())
            return ok()
        }

        on("GET push/settings")?.let { return ok(obj("off" to JsonArray(pushOff[me].orEmpty().map { JsonPrimitive(it) }))) }
        on("PUT push/settings")?.let { pushOff[me] = json["off"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(); return ok() }
        on("POST push/test")?.let {
            return ok(obj("devices" to notify(me, "test", "Проверка уведомлений", "Если вы это видите — всё работает", "", "test")))
        }
        return fail(404, "not_found", "Нет такого запроса")
    }

    private fun login(json: JsonObject): Reply {
        val login = json.str("login").orEmpty().trim()
        val id = users.values.firstOrNull { it.str("username").equals(login, true) }?.get("id")?.jsonPrimitive?.int
        if (id == null || passwords[id] != json.str("password")) return fail(401, "bad_credentials", "Неверный логин или пароль")
        val device = json.str("deviceName") ?: "Устройство"
        val platform = json.str("platform").orEmpty()
        // With login approval on, a new sign-in waits for a phone that may approve it.
        if (approvalOn[id] == true && sessions.any { it.userId == id && it.platform == "android" }) {
            val a = Approval(UUID.randomUUID().toString().take(8), id, device, platform, (10..99).random()).also { approvals += it }
            notify(id, "approve", "Подтвердите вход", "Вход с устройства «$device». Откройте, чтобы подтвердить", "approve:${a.key}", "approve:${a.key}")
            return Reply(403, obj("code" to "approval_required", "message" to "Подтвердите вход на телефоне: число ${a.number}",
                "key" to a.key, "number" to a.number).toString().toByteArray())
        }
        val s = Session("s${nextId++}", id, platform, device, "127.0.0.1", now(), now()).also { sessions += it }
        return newTokens(s)
    }

    private fun accept(r: Request): Reply {
        requests -= r
        friendships += setOf(r.from, r.to)
        notify(r.from, "friend_accept", "Новый друг", "${nick(r.to)} принял(а) вашу заявку", "user:${r.to}", "friend_accept:${r.to}")
        return ok()
    }

    private fun approvalSetting(s: Session) = obj("enabled" to (approvalOn[s.userId] == true), "canApprove" to (s.platform == "android"))

    private fun qr(token: String) = qrLogins.firstOrNull { it.token == token || it.code.equals(token, true) }

    /** The sparks state: the streak runs back from today (or yesterday), a claim pays 10 more per streak day up to 50. */
    private fun sparks(id: Int): JsonObject {
        val days = claims[id].orEmpty()
        val today = LocalDate.now()
        val claimed = today in days
        var d = if (claimed) today else today.minusDays(1)
        var streak = 0
        while (d in days) { streak++; d = d.minusDays(1) }
        val monday = today.with(DayOfWeek.MONDAY)
        val weekDays = days.count { !it.isBefore(monday) }
        return obj("balance" to (sparkBalance[id] ?: 0), "streak" to streak, "nextDaily" to 10 * minOf(streak + 1, 5),
            "dailyClaimed" to claimed, "weekDays" to weekDays, "weekNeed" to WEEK_NEED, "weeklyClaimed" to (weekDays >= WEEK_NEED),
            "weeklyAmount" to WEEKLY, "playToday" to playToday(id), "playCap" to PLAY_CAP)
    }

    /** Sparks for play today: one per 5 minutes of the game the user plays now, since it started or since midnight, up to PLAY_CAP. */
    private fun playToday(id: Int): Int {
        val started = playing[id]?.str("startedAt")?.let(OffsetDateTime::parse) ?: return 0
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime()
        return minOf(ChronoUnit.MINUTES.between(maxOf(started, midnight), OffsetDateTime.now()) / 5, PLAY_CAP.toLong()).toInt()
    }

    /** A media file: an uploaded image, else a generated placeholder (Steam art and banners opaque, the rest see-through). */
    @Synchronized
    fun media(path: String): Reply {
        media[path]?.let { (bytes, type) -> return Reply(200, bytes, type) }
        val h = path.hashCode()
        val c1 = 0x203040 or (h and 0x7f7f7f); val c2 = c1 xor 0x406080
        val png = if (path.startsWith("/media/steam/") || "banner" in path) Png.rgb(96, 48) { x, _ -> if (x < 48) c1 else c2 }
            else Png.argb(64, 64) { x, y -> val r = (x - 32) * (x - 32) + (y - 32) * (y - 32); if (r in 841..961) (0xFF shl 24) or c2 else 0 }
        return Reply(200, png, "image/png")
    }

    private companion object {
        const val WEEK_NEED = 5
        const val WEEKLY = 100
        const val PLAY_CAP = 30
    }
}
