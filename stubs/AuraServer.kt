// The in-memory replacement of the Аура server for tests and the local start,
// written from the client's calls in src/main/java/ru/mirario/vk.
// State lives in memory only; every request is handled under one lock.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AuraServer {
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class Raw(val bytes: ByteArray, val mime: String)
    private class User(val id: Int, val email: String, val login: String, var name: String, var password: String) {
        var nick = ""; var status = ""; var ava = 0; var open = true; var seen = 0L
    }
    private class Media(val owner: Int, val mime: String, val data: ByteArray) { val likes = HashSet<Int>() }
    private class Post(val id: Int, val uid: Int, val text: String, val media: Int, val kind: String, val at: String) {
        val likes = HashSet<Int>(); val comments = ArrayList<Note>()
    }
    /** A comment, a saved note or a story. */
    private class Note(val id: Int, val uid: Int, val text: String, val at: String, val media: Int = 0)
    private class Msg(val id: Int, val from: Int, val to: Int, val gid: Int, val text: String, val kind: String, val media: Int,
                      val replyTo: Int, val replyText: String, val fwd: String, val at: String) {
        val likes = HashSet<Int>(); var read = false
    }
    private class Flags { var muted = false; var archived = false; var blocked = false }
    private class Group(val id: Int, val title: String, val about: String, val ava: Int) { val members = LinkedHashSet<Int>() }
    private class Notice(val id: Int, val to: Int, val from: Int, val kind: String, val text: String, val extra: String, val at: String) {
        var unread = true
    }
    /** A talk (/api/talks) or a call (/api/calls). */
    private class Talk(val id: Int, val from: Int, val to: Int, val kind: String) {
        var state = "ringing"; val frames = HashMap<Int, ByteArray>(); val sound = HashMap<Int, ArrayList<ByteArray>>()
    }

    private val lock = Any()
    private var seq = 0
    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val devices = HashMap<String, Int>()
    private val media = HashMap<Int, Media>()
    private val posts = ArrayList<Post>()
    private val stories = ArrayList<Note>()
    private val saved = ArrayList<Note>()
    private val msgs = ArrayList<Msg>()
    private val flags = HashMap<Pair<Int, Int>, Flags>()
    private val groups = LinkedHashMap<Int, Group>()
    private val groupRead = HashMap<Pair<Int, Int>, Int>()
    private val notices = ArrayList<Notice>()
    private val talks = HashMap<Int, Talk>()
    private val calls = HashMap<Int, Talk>()
    private val reqs = HashSet<Pair<Int, Int>>()     // (who asked, whom)
    private val friends = HashSet<Pair<Int, Int>>()  // both directions
    private val random = SecureRandom()

    private var http: HttpServer? = null
    private var exec: ExecutorService? = null

    val base: String get() = "http://127.0.0.1:" + (http ?: error("AuraServer не запущен")).address.port

    fun start(): AuraServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val e = Executors.newFixedThreadPool(8) { r -> Thread(r, "aura-stub").apply { isDaemon = true } }
        s.executor = e
        s.createContext("/") { serve(it) }
        s.start()
        http = s; exec = e
        return this
    }

    fun stop() {
        http?.stop(0); exec?.shutdownNow()
        http = null; exec = null
    }

    private fun serve(ex: HttpExchange) {
        try {
            var code = 200
            val out: Any = try {
                val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (raw.isBlank()) JSONObject() else try { JSONObject(raw) } catch (e: Exception) { fail(400, "Неверный JSON") }
                val q = HashMap<String, String>()
                ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
                    q[dec(it.substringBefore('='))] = dec(it.substringAfter('=', ""))
                }
                val tok = ex.requestHeaders.getFirst("Authorization")?.trim()
                    ?.let { if (it.startsWith("Bearer ", true)) it.substring(7).trim() else null }
                synchronized(lock) { route(ex.requestMethod.uppercase(), ex.requestURI.path.trimEnd('/'), q, body, tok) }
            } catch (e: Fail) {
                code = e.code; JSONObject().put("error", e.message)
            } catch (e: Exception) {
                code = 500; JSONObject().put("error", "Сбой сервера: $e")
            }
            val bytes = if (out is Raw) out.bytes else out.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", if (out is Raw) out.mime else "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun route(m: String, path: String, q: Map<String, String>, b: JSONObject, tok: String?): Any {
        if (!path.startsWith("/api/")) fail(404, "Не найдено")
        val segs = path.substring(5).split("/")
        if (segs[0] !in ROOTS) fail(404, "Не найдено")
        val id = segs.getOrNull(1)?.toIntOrNull() ?: 0
        val key = m + " " + segs.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val me = if (key in PUBLIC) 0 else auth(tok)
        val qs = q["q"].orEmpty().trim()
        return when (key) {
            "GET ping" -> ok().put("app", "aura")

            // ===== accounts =====
            "POST register" -> {
                val email = s(b, "email"); val name = s(b, "name"); val login = s(b, "login").ifEmpty { email }
                if (!email.contains("@")) fail(400, "Нужна почта")
                if (name.length < 2) fail(400, "Напиши имя")
                if (users.values.any { it.email.equals(email, true) }) fail(409, "Эта почта уже занята")
                if (users.values.any { it.login.equals(login, true) }) fail(409, "Этот логин уже занят")
                val pw = (1..10).map { PW[random.nextInt(PW.length)] }.joinToString("")
                newUser(email, login, name, pw)
                ok().put("password", pw)
            }
            "POST login" -> {
                val pw = b.optString("password")
                val keys = listOf("email", "login", "name").map { s(b, it) }.filter { it.isNotEmpty() }
                val u = users.values.firstOrNull { u ->
                    pw.isNotEmpty() && u.password == pw && keys.any { k -> listOf(u.email, u.login, u.name).any { it.equals(k, true) } }
                } ?: fail(403, "Неверный логин или пароль")
                session(u)
            }
            "POST reset" -> {
                val email = s(b, "email"); val name = s(b, "name")
                val u = users.values.find { email.isNotEmpty() && it.email.equals(email, true) }
                    ?: users.values.find { name.isNotEmpty() && it.name.equals(name, true) } ?: fail(404, "Нет такого аккаунта")
                u.password = newPass(b.optString("password"))
                session(u)
            }
            "POST password" -> {
                val u = users[me]!!
                if (u.password != b.optString("old_password")) fail(403, "Старый пароль не подходит")
                u.password = newPass(b.optString("password"))
                ok()
            }
            "POST device" -> { devices[need(s(b, "device_id"), "Нет устройства")] = me; ok() }
            "POST login/bio" -> session(devices[need(s(b, "device_id"), "Нет устройства")]?.let { users[it] }
                ?: fail(404, "Для этого устройства ещё нет аккаунта"))
            "POST register/bio" -> {
                val dev = need(s(b, "device_id"), "Нет устройства"); val name = s(b, "name"); val email = s(b, "email")
                if (name.length < 2) fail(400, "Имя не короче 2 символов")
                if (email.isNotEmpty() && users.values.any { it.email.equals(email, true) }) fail(409, "Эта почта уже занята")
                val u = newUser(email, "", name, "")
                devices[dev] = u.id
                if (s(b, "photo").isNotEmpty()) runCatching { u.ava = store(u.id, "image/jpeg", s(b, "photo")) }
                session(u)
            }

            // ===== me & profile =====
            "GET me" -> JSONObject().put("user", uj(users[me]!!, me))
            "POST me" -> {
                val u = users[me]!!
                val name = s(b, "name"); val nick = s(b, "nick").trimStart('@').trim()
                if (name.length == 1) fail(400, "Имя не короче 2 символов")
                if (b.has("nick") && nick.isNotEmpty() && users.values.any { it.id != me && it.nick.equals(nick, true) }) fail(409, "Этот ник уже занят")
                if (name.isNotEmpty()) u.name = name
                if (b.has("nick")) u.nick = nick
                if (b.has("status")) u.status = s(b, "status")
                if (b.has("profile_open")) u.open = b.optBoolean("profile_open", u.open)
                ok().put("user", uj(u, me))
            }
            "POST me/avatar" -> {
                val u = users[me]!!
                u.ava = store(me, s(b, "mime").ifEmpty { "image/jpeg" }, s(b, "data"))
                ok().put("id", u.ava).put("user", uj(u, me))
            }
            "GET profile/#" -> {
                val u = user(id); val r = rel(me, id); val closed = !u.open && r != "friends" && id != me
                JSONObject().put("user", uj(u, me)).put("relation", r).put("closed", closed)
                    .put("chat", JSONObject().put("blocked", fl(me, id).blocked))
                    .put("items", arr(if (closed) emptyList() else posts.filter { it.uid == id }.asReversed().map { pj(it, me) }))
            }

            // ===== media =====
            "POST upload" -> JSONObject().put("id", store(me, s(b, "mime").ifEmpty { "application/octet-stream" }, s(b, "data")))
            "GET media/#" -> med(id).let { Raw(it.data, it.mime) }
            "GET media/#/info" -> likes(med(id).likes, me)
            "POST media/#/like" -> med(id).let {
                if (toggle(it.likes, me) && it.owner != me) notice(it.owner, me, "like", "Нравится ваше фото", id.toString())
                likes(it.likes, me)
            }

            // ===== posts, comments, stories =====
            "GET feed" -> items(posts.filter { it.uid == me || rel(me, it.uid) == "friends" }.asReversed().map { pj(it, me) })
            "POST posts" -> {
                val text = s(b, "text"); val mid = mediaRef(b)
                if (text.isEmpty() && mid == 0) fail(400, "Пустая запись")
                val p = Post(++seq, me, text, mid, s(b, "kind").ifEmpty { if (mid > 0) "photo" else "text" }, now())
                posts += p
                ok().put("id", p.id).put("post", pj(p, me))
            }
            "POST posts/#/like" -> post(id).let {
                if (toggle(it.likes, me) && it.uid != me) notice(it.uid, me, "like", "Нравится ваша запись", id.toString())
                likes(it.likes, me)
            }
            "GET comments" -> items(post(q["post_id"]?.toIntOrNull() ?: 0).comments.map {
                JSONObject().put("id", it.id).put("user", small(users[it.uid]!!)).put("text", it.text).put("created_at", it.at)
            })
            "POST comments" -> {
                val p = post(b.optInt("post_id"))
                val c = Note(++seq, me, need(s(b, "text"), "Пустой комментарий"), now())
                p.comments += c
                ok().put("id", c.id)
            }
            "GET stories" -> items(stories.filter { it.uid == me || rel(me, it.uid) == "friends" }.asReversed().map {
                val u = users[it.uid]!!
                JSONObject().put("id", it.id).put("user", small(u)).put("avatar_id", u.ava).put("media_id", it.media)
                    .put("text", it.text).put("created_at", it.at)
            })
            "POST stories" -> {
                val mid = mediaRef(b); val text = s(b, "text")
                if (mid == 0 && text.isEmpty()) fail(400, "Пустая история")
                val st = Note(++seq, me, text, now(), mid)
                stories += st
                ok().put("id", st.id)
            }

            // ===== people & friends =====
            "POST friends/#" -> {
                val o = other(id, me)
                when (rel(me, o)) {
                    "in" -> befriend(me, o)
                    "none" -> { reqs += Pair(me, o); notice(o, me, "friend", "Заявка в друзья", "") }
                }
                ok().put("relation", rel(me, o))
            }
            "POST friends/#/accept" -> { val o = other(id, me); if (rel(me, o) == "in") befriend(me, o); ok().put("relation", rel(me, o)) }
            "POST friends/#/decline" -> { reqs -= Pair(other(id, me), me); ok().put("relation", rel(me, id)) }
            "POST friends/#/cancel" -> { reqs -= Pair(me, other(id, me)); ok().put("relation", rel(me, id)) }
            "GET friends" -> items(users.values.filter { Pair(me, it.id) in friends }.map { uj(it, me) })
            "GET friends/requests" -> JSONObject()
                .put("incoming", arr(users.values.filter { Pair(it.id, me) in reqs }.map { uj(it, me) }))
                .put("outgoing", arr(users.values.filter { Pair(me, it.id) in reqs }.map { uj(it, me) }))
            "GET users" -> items(people(me, qs))

            // ===== person chats =====
            "GET chats/#" -> {
                val f = fl(me, other(id, me))
                JSONObject().put("user", uj(users[id]!!, me)).put("muted", f.muted).put("archived", f.archived)
                    .put("blocked", f.blocked).put("blocked_me", fl(id, me).blocked)
            }
            "GET chats/#/messages" -> { other(id, me); items(msgs.filter { conv(it, me, id, 0) && it.text.contains(qs, true) }.map { mj(it, me) }) }
            "POST chats/#/messages" -> {
                val o = other(id, me)
                if (fl(me, o).blocked || fl(o, me).blocked) fail(403, "Вы в чёрном списке")
                val x = send(me, o, 0, b)
                notice(o, me, "msg", word(x), me.toString())
                ok().put("message", mj(x, me))
            }
            "POST chats/#/read" -> { msgs.forEach { if (it.gid == 0 && it.from == id && it.to == me) it.read = true }; ok() }
            "POST chats/#/mute", "POST chats/#/unmute", "POST chats/#/archive", "POST chats/#/unarchive",
            "POST chats/#/block", "POST chats/#/unblock" -> {
                val f = fl(me, other(id, me)); val on = !segs[2].startsWith("un")
                when (segs[2].removePrefix("un")) { "mute" -> f.muted = on; "archive" -> f.archived = on; else -> f.blocked = on }
                ok().put("muted", f.muted).put("archived", f.archived).put("blocked", f.blocked)
            }
            "GET dialogs" -> {
                val (rows, arch) = dialogs(me, qs, q["box"] == "archive")
                items(rows).also { if (qs.isEmpty() && q["box"] != "archive") it.put("archived", arch) }
            }

            // ===== groups =====
            "GET groups/all" -> items(groupsLike(qs).map { gj(it, me) })
            "POST groups" -> {
                val g = Group(++seq, need(s(b, "title"), "Напиши название группы"), s(b, "about"), maxOf(0, b.optInt("avatar_id")))
                g.members += me; groups[g.id] = g
                JSONObject().put("id", g.id).put("group", gj(g, me))
            }
            "GET groups/#" -> JSONObject().put("group", gj(grp(id), me))
            "POST groups/#/join" -> { grp(id).members += me; ok() }
            "GET groups/#/messages" -> { grp(id); items(msgs.filter { it.gid == id && it.text.contains(qs, true) }.map { mj(it, me) }) }
            "POST groups/#/messages" -> {
                val g = member(id, me)
                val x = send(me, 0, id, b)
                g.members.forEach { if (it != me) notice(it, me, "group", g.title, id.toString()) }
                groupRead[Pair(me, id)] = x.id
                ok().put("message", mj(x, me))
            }
            "POST groups/#/read" -> { grp(id); groupRead[Pair(me, id)] = msgs.lastOrNull { it.gid == id }?.id ?: 0; ok() }
            "POST groups/#/invite" -> {
                val g = member(id, me); val w = s(b, "who").removePrefix("@")
                val u = users.values.find { w.isNotEmpty() && (it.name.equals(w, true) || it.nick.equals(w, true) || it.login.equals(w, true)) }
                    ?: fail(404, "Никого не нашли")
                if (g.members.add(u.id)) notice(u.id, me, "group", g.title, id.toString())
                ok().put("user", uj(u, me))
            }

            // ===== single messages =====
            "POST messages/#/like" -> msg(id, me).let { toggle(it.likes, me); likes(it.likes, me) }
            "POST messages/#/delete" -> {
                val x = msg(id, me)
                if (x.from != me) fail(403, "Удалить можно только своё сообщение")
                msgs.remove(x); ok()
            }

            // ===== notices =====
            "GET notices" -> items(notices.filter { it.to == me }.asReversed().map {
                JSONObject().put("id", it.id).put("kind", it.kind).put("text", it.text).put("created_at", it.at).put("extra", it.extra)
                    .put("user", uj(users[it.from]!!, me)).put("unread", it.unread).put("from_id", it.from)
            })
            "POST notices/read" -> { notices.forEach { if (it.to == me) it.unread = false }; ok() }
            "GET notify" -> {
                val mine = notices.filter { it.to == me }
                val r = JSONObject().put("unread", msgs.count { it.gid == 0 && it.to == me && !it.read }).put("notices", mine.count { it.unread })
                mine.lastOrNull()?.let {
                    r.put("last", JSONObject().put("id", it.id).put("from_id", it.from).put("kind", it.kind)
                        .put("from", users[it.from]!!.name).put("text", it.text))
                }
                r
            }

            // ===== saved, search, explore =====
            "GET saved" -> items(saved.filter { it.uid == me }.asReversed().map {
                JSONObject().put("id", it.id).put("text", it.text).put("created_at", it.at)
            })
            "POST saved" -> { val n = Note(++seq, me, need(s(b, "text"), "Пустая заметка"), now()); saved += n; ok().put("id", n.id) }
            "GET search" -> {
                val e = qs.isEmpty()
                JSONObject().put("people", arr(if (e) emptyList() else people(me, qs)))
                    .put("groups", arr(if (e) emptyList() else groupsLike(qs).map { gj(it, me) }))
                    .put("dialogs", arr(if (e) emptyList() else dialogs(me, qs, null).first))
                    .put("posts", arr(if (e) emptyList() else posts.filter {
                        (it.uid == me || rel(me, it.uid) == "friends" || users[it.uid]!!.open) && it.text.contains(qs, true)
                    }.asReversed().map { pj(it, me) }))
            }
            "GET explore" -> JSONObject().put("friends", friends.count { it.first == me })
                .put("groups", groups.values.count { me in it.members })
                .put("posts", posts.count { it.uid == me }).put("saved", saved.count { it.uid == me })

            // ===== talks (TalkActivity) =====
            "POST talks" -> {
                val kind = s(b, "kind").ifEmpty { "voice" }
                if (kind != "voice" && kind != "video") fail(400, "Неизвестный вид звонка")
                val t = ring(talks, me, b, kind)
                notice(t.to, me, "talk", if (kind == "video") "Видеозвонок" else "Звонок", t.id.toString())
                JSONObject().put("talk", tj(t))
            }
            "GET talks/incoming" -> incoming(talks, me)?.let {
                JSONObject().put("talk", tj(it).put("from", JSONObject().put("id", it.from).put("name", users[it.from]!!.name)))
            } ?: JSONObject()
            "GET talks/#" -> JSONObject().put("talk", tj(talk(talks, id, me)))
            "POST talks/#/accept", "POST talks/#/decline", "POST talks/#/hangup" ->
                talk(talks, id, me).let { act(it, me, segs[2]); ok().put("talk", tj(it)) }
            "POST talks/#/frame" -> { talk(talks, id, me).frames[me] = b64(s(b, "data")); ok() }
            "GET talks/#/frame" -> talk(talks, id, me).let { Raw(it.frames[peer(it, me)] ?: ByteArray(0), "image/jpeg") }
            "POST talks/#/sound" -> {
                val t = talk(talks, id, me)
                val queue = t.sound.getOrPut(peer(t, me)) { ArrayList() }
                queue += b64(s(b, "data"))
                if (queue.size > 200) queue.removeAt(0)  // nobody listens: keep the last ~20 s only
                ok()
            }
            "GET talks/#/sound" -> Raw(talk(talks, id, me).sound.remove(me).orEmpty().fold(ByteArray(0)) { a, c -> a + c }, "application/octet-stream")

            // ===== calls (CallActivity, LinkWatch) =====
            "POST calls" -> {
                val t = ring(calls, me, b, "call")
                notice(t.to, me, "call", "Звонок", t.id.toString())
                JSONObject().put("call", JSONObject().put("id", t.id).put("state", t.state))
            }
            "GET calls/incoming" -> incoming(calls, me)?.let {
                JSONObject().put("call", JSONObject().put("id", it.id).put("from", JSONObject().put("id", it.from).put("name", users[it.from]!!.name)))
            } ?: JSONObject()
            "GET calls/#" -> talk(calls, id, me).let { JSONObject().put("call", JSONObject().put("id", it.id).put("state", it.state)) }
            "POST calls/#/accept", "POST calls/#/decline", "POST calls/#/hangup" -> { act(talk(calls, id, me), me, segs[2]); ok() }

            else -> fail(404, "Не найдено")
        }
    }

    // ===== helpers (called under the lock) =====

    private fun auth(tok: String?): Int {
        // not 401: the JDK can't read a 401 body after a streamed POST, and Api would fail over
        val u = tokens[tok ?: ""]?.let { users[it] } ?: fail(403, "Нужен вход")
        u.seen = System.currentTimeMillis()
        return u.id
    }

    private fun newUser(email: String, login: String, name: String, pw: String) =
        User(++seq, email, login, name, pw).also { users[it.id] = it }

    private fun session(u: User): JSONObject {
        val tok = ByteArray(18).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[tok] = u.id
        u.seen = System.currentTimeMillis()
        return ok().put("token", tok).put("user", uj(u, u.id))
    }

    private fun newPass(p: String) = p.also { if (it.length < 8) fail(400, "Пароль не короче 8 символов") }

    private fun user(id: Int) = users[id] ?: fail(404, "Нет такого человека")
    private fun other(id: Int, me: Int) = user(id).id.also { if (it == me) fail(400, "Это вы сами") }
    private fun med(id: Int) = media[id] ?: fail(404, "Нет файла")
    private fun post(id: Int) = posts.find { it.id == id } ?: fail(404, "Нет такой записи")
    private fun grp(id: Int) = groups[id] ?: fail(404, "Нет такой группы")
    private fun member(id: Int, me: Int) = grp(id).also { if (me !in it.members) fail(403, "Вы не в этой группе") }
    private fun msg(id: Int, me: Int) = msgs.find { it.id == id }
        ?.takeIf { if (it.gid > 0) me in grp(it.gid).members else it.from == me || it.to == me } ?: fail(404, "Нет такого сообщения")
    private fun fl(a: Int, b: Int) = flags.getOrPut(Pair(a, b)) { Flags() }

    private fun rel(a: Int, b: Int) = when {
        Pair(a, b) in friends -> "friends"
        Pair(a, b) in reqs -> "out"
        Pair(b, a) in reqs -> "in"
        else -> "none"
    }

    private fun befriend(a: Int, b: Int) {
        reqs -= Pair(a, b); reqs -= Pair(b, a)
        friends += Pair(a, b); friends += Pair(b, a)
        notice(b, a, "friend", "Заявка принята, теперь вы друзья", "")
    }

    private fun notice(to: Int, from: Int, kind: String, text: String, extra: String) {
        notices += Notice(++seq, to, from, kind, text, extra, now())
    }

    private fun store(owner: Int, mime: String, data: String): Int {
        val bytes = b64(data)
        if (bytes.isEmpty()) fail(400, "Пустой файл")
        media[++seq] = Media(owner, mime, bytes)
        return seq
    }

    private fun b64(s: String): ByteArray =
        try { Base64.getMimeDecoder().decode(s) } catch (e: IllegalArgumentException) { fail(400, "Файл не читается") }

    private fun mediaRef(b: JSONObject) = maxOf(0, b.optInt("media_id")).also { if (it > 0 && it !in media) fail(404, "Нет такого файла") }

    private fun toggle(set: MutableSet<Int>, me: Int) = if (set.remove(me)) false else set.add(me)
    private fun likes(set: Set<Int>, me: Int) = ok().put("liked", me in set).put("likes", set.size)

    private fun people(me: Int, q: String) = users.values.filter { u ->
        u.id != me && (q.isEmpty() || listOf(u.name, u.nick, u.login, u.email).any { it.contains(q, true) })
    }.map { uj(it, me) }

    private fun groupsLike(q: String) = groups.values.filter { it.title.contains(q, true) || it.about.contains(q, true) }.reversed()

    private fun conv(m: Msg, me: Int, to: Int, gid: Int) =
        if (gid > 0) m.gid == gid else m.gid == 0 && (m.from == me && m.to == to || m.from == to && m.to == me)

    private fun send(me: Int, to: Int, gid: Int, b: JSONObject): Msg {
        val kind = s(b, "kind").ifEmpty { "text" }
        if (kind !in KINDS) fail(400, "Неизвестный вид сообщения")
        val text = s(b, "text"); val mid = mediaRef(b)
        if (text.isEmpty() && mid == 0) fail(400, "Пустое сообщение")
        val r = b.optInt("reply_to").let { rt -> msgs.find { it.id == rt && conv(it, me, to, gid) } }
        return Msg(++seq, me, to, gid, text, kind, mid, r?.id ?: 0, r?.let { word(it) } ?: "", s(b, "fwd_from"), now()).also { msgs += it }
    }

    private fun word(m: Msg) = m.text.ifEmpty {
        when (m.kind) { "photo" -> "Фото"; "voice" -> "Голосовое"; "circle" -> "Кружок"; "sticker" -> "Стикер"; else -> "" }
    }

    /** Dialog rows, newest first; [archive] null = both boxes. Second: how many dialogs are archived. */
    private fun dialogs(me: Int, q: String, archive: Boolean?): Pair<List<JSONObject>, Int> {
        val last = HashMap<Int, Msg>()
        msgs.forEach { if (it.gid == 0 && (it.from == me || it.to == me)) last[if (it.from == me) it.to else it.from] = it }
        val peers = last.entries.sortedByDescending { it.value.id }
        val rows = peers.mapNotNull { (peer, m) ->
            val u = users[peer]!!; val f = fl(me, peer)
            if (archive != null && f.archived != archive) return@mapNotNull null
            if (q.isNotEmpty() && !u.name.contains(q, true) && !u.nick.contains(q, true)) return@mapNotNull null
            JSONObject().put("user", uj(u, me)).put("last", word(m)).put("at", m.at)
                .put("unread", msgs.count { it.gid == 0 && it.from == peer && it.to == me && !it.read })
                .put("muted", f.muted).put("blocked", f.blocked).put("archived", f.archived)
        }
        return Pair(rows, peers.count { fl(me, it.key).archived })
    }

    private fun ring(map: HashMap<Int, Talk>, me: Int, b: JSONObject, kind: String): Talk {
        val o = other(b.optInt("to_id"), me)
        if (fl(me, o).blocked || fl(o, me).blocked) fail(403, "Вы в чёрном списке")
        return Talk(++seq, me, o, kind).also { map[it.id] = it }
    }

    private fun talk(map: HashMap<Int, Talk>, id: Int, me: Int) =
        map[id]?.takeIf { me == it.from || me == it.to } ?: fail(404, "Нет такого звонка")
    private fun incoming(map: HashMap<Int, Talk>, me: Int) = map.values.filter { it.to == me && it.state == "ringing" }.maxByOrNull { it.id }
    private fun peer(t: Talk, me: Int) = if (me == t.from) t.to else t.from
    private fun tj(t: Talk) = JSONObject().put("id", t.id).put("kind", t.kind).put("state", t.state)

    private fun act(t: Talk, me: Int, a: String) {
        if (t.state == "declined" || t.state == "ended") return
        t.state = when (a) {
            "accept" -> if (me != t.to) fail(403, "Принять может только тот, кому звонят") else "accepted"
            "decline" -> if (t.state == "ringing") "declined" else "ended"
            else -> "ended"
        }
    }

    // ===== JSON shapes =====

    private fun uj(u: User, me: Int) = small(u).put("status", u.status)
        .put("online", System.currentTimeMillis() - u.seen < 60_000).put("profile_open", u.open).put("relation", rel(me, u.id))

    private fun small(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("nick", u.nick).put("login", u.login).put("avatar_id", u.ava)

    private fun pj(p: Post, me: Int) = JSONObject().put("id", p.id).put("user", small(users[p.uid]!!)).put("created_at", p.at)
        .put("text", p.text).put("likes", p.likes.size).put("comments", p.comments.size).put("media_id", p.media)
        .put("liked", me in p.likes).put("kind", p.kind)

    private fun mj(m: Msg, me: Int) = JSONObject().put("id", m.id).put("from_id", m.from).put("user", small(users[m.from]!!))
        .put("text", m.text).put("kind", m.kind).put("media_id", m.media).put("reply_to", m.replyTo).put("reply_text", m.replyText)
        .put("fwd_from", m.fwd).put("liked", me in m.likes).put("likes", m.likes.size).put("mine", m.from == me)
        .put("read", m.read).put("group_id", m.gid).put("created_at", m.at)

    private fun gj(g: Group, me: Int): JSONObject {
        val seen = groupRead[Pair(me, g.id)] ?: 0
        return JSONObject().put("id", g.id).put("title", g.title).put("about", g.about).put("avatar_id", g.ava)
            .put("mine", me in g.members).put("members", g.members.size)
            .put("last", msgs.lastOrNull { it.gid == g.id }?.let { word(it) } ?: "")
            .put("unread", if (me in g.members) msgs.count { it.gid == g.id && it.from != me && it.id > seen } else 0)
    }

    private companion object {
        val ROOTS = setOf("ping", "register", "login", "reset", "password", "device", "me", "profile", "upload", "media",
            "feed", "posts", "comments", "stories", "friends", "users", "chats", "dialogs", "groups", "messages",
            "notices", "notify", "saved", "search", "explore", "talks", "calls")
        val PUBLIC = setOf("GET ping", "POST register", "POST login", "POST login/bio", "POST register/bio", "POST reset")
        val KINDS = setOf("text", "photo", "voice", "circle", "sticker")
        const val PW = "abcdefghjkmnpqrstuvwxyz23456789"
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun now(): String = LocalDateTime.now().format(TIME)
        fun ok(): JSONObject = JSONObject().put("ok", true)
        fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
        fun s(b: JSONObject, k: String) = if (b.isNull(k)) "" else b.optString(k).trim()
        fun need(v: String, msg: String) = v.ifEmpty { fail(400, msg) }
        fun dec(v: String): String = URLDecoder.decode(v, "UTF-8")
        fun arr(l: List<Any>) = JSONArray().also { a -> l.forEach { a.put(it) } }
        fun items(l: List<Any>) = JSONObject().put("items", arr(l))
    }
}
