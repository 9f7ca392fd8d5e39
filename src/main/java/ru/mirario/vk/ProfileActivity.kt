/*
 * Shows one user's profile and lets the viewer message, call, befriend, block or like that user's
 * posts. The screen first paints the name and avatar passed in the intent, then load() fetches the
 * profile on a worker thread and repaints everything on the UI thread. The fields relation,
 * blocked and avatarId are written by worker threads and read by the paint methods and click
 * handlers. Friend and block actions post to the server and repaint from the reply, while a like
 * reloads the whole profile.
 */
package ru.mirario.vk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import ru.mirario.vk.databinding.ActivityProfileBinding
import ru.mirario.vk.databinding.ItemPostBinding

class ProfileActivity : AppCompatActivity() {
    /**
     * Decides whether the block button posts block or unblock and what it reads; set by load from
     * the chat object and by blockAct from the server reply.
     */
    private var blocked = false

    private lateinit var b: ActivityProfileBinding
    private var userId = 0
    private var avatarId = 0
    /**
     * paintFriend treats "friends", "out" and "in" specially and any other value as no relation.
     */
    private var relation = "none"

    companion object {
        fun open(ctx: Context, id: Int, name: String = "", avatarId: Int = 0) {
            // A non-positive id opens nothing, matching the 0 that onCreate reads when the extra
            // is absent.
            if (id <= 0) return
            ctx.startActivity(Intent(ctx, ProfileActivity::class.java)
                .putExtra("user_id", id)
                .putExtra("name", name)
                .putExtra("avatar_id", avatarId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AuraTheme.apply(this)
        super.onCreate(savedInstanceState)
        b = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(b.root); AuraTheme.paper(b.root)
        Guard.gate(this)

        userId = intent.getIntExtra("user_id", 0)
        // Ends the screen before any request is made, so load never runs with id 0.
        if (userId <= 0) { finish(); return }

        val title = intent.getStringExtra("name") ?: ""
        avatarId = intent.getIntExtra("avatar_id", 0)
        // A blank intent name shows a placeholder title until load supplies the real name.
        b.barTitle.text = title.ifBlank { "Профиль" }
        b.name.text = title
        Ui.paintAva(b.ava, title, avatarId, b.avaPhoto)

        b.back.setOnClickListener { finish() }
        b.btnMsg.setOnClickListener { openChat() }
        b.btnCall.setOnClickListener { openTalk("voice") }
        b.btnCam.setOnClickListener { openTalk("video") }
        b.btnFriend.setOnClickListener { friendAct("") }
        b.btnDecline.setOnClickListener { friendAct("decline") }
        b.btnBlock.setOnClickListener { blockAct() }
        // avatarId is read at click time, so after load the server's avatar opens; while it is 0 a
        // tap does nothing.
        val zoom = View.OnClickListener { if (avatarId > 0) PhotoActivity.open(this, avatarId) }
        b.ava.setOnClickListener(zoom)
        b.avaPhoto.setOnClickListener(zoom)
        // On one's own profile, the action row and the block button are hidden.
        if (userId == App.myId) { b.actions.visibility = View.GONE; b.btnBlock.visibility = View.GONE }

        load()
    }

    private fun openChat() {
        startActivity(Intent(this, ChatActivity::class.java)
            .putExtra("user_id", userId)
            .putExtra("name", b.name.text.toString())
            .putExtra("avatar_id", avatarId))
    }

    private fun openTalk(kind: String) {
        startActivity(Intent(this, TalkActivity::class.java)
            .putExtra("user_id", userId)
            .putExtra("kind", kind)
            .putExtra("name", b.name.text.toString()))
    }

    private fun blockAct() {
        Thread {
            try {
                // The current state picks the endpoint: when already blocked, the request goes to
                // the unblock endpoint.
                val r = Api.post("/api/chats/$userId/" + if (blocked) "unblock" else "block")
                blocked = r.optBoolean("blocked")
                runOnUiThread { paintBlock(); Toast.makeText(this, if (blocked) "В чёрном списке" else "Разблокирован", Toast.LENGTH_SHORT).show()
                    // A successful block closes the profile; an unblock keeps it open.
                    if (blocked) finish() }
            } catch (e: Exception) { runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() } }
        }.start()
    }

    private fun paintBlock() {
        b.btnBlock.text = if (blocked) "Разблокировать" else "Заблокировать"
    }

    private fun friendAct(action: String) {
        // An empty action posts to the bare friend path, and "decline" is appended as an extra
        // segment.
        val path = if (action.isBlank()) "/api/friends/$userId" else "/api/friends/$userId/$action"
        Thread {
            try {
                val r = Api.post(path)
                // Falls back to the boolean when relation is blank: {"friend":true} gives
                // "friends", and {} gives "none".
                relation = r.optString("relation").ifBlank { if (r.optBoolean("friend")) "friends" else "none" }
                runOnUiThread { paintFriend() }
            } catch (e: Exception) { runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() } }
        }.start()
    }

    private fun paintFriend() {
        // Decline is offered only for an incoming request.
        b.btnDecline.visibility = if (relation == "in") View.VISIBLE else View.GONE
        b.btnFriend.text = when (relation) {
            "friends" -> "В друзьях"
            "out"     -> "Заявка отправлена"
            "in"      -> "Принять"
            else      -> "В друзья"
        }
    }

    private fun load() {
        Thread {
            try {
                val res    = Api.get("/api/profile/$userId")
                val u      = res.optJSONObject("user") ?: JSONObject()
                // The top-level relation wins; the user object's relation is used only when it is
                // blank.
                relation   = res.optString("relation").ifBlank { u.optString("relation") }
                val posts  = Api.arr(res)
                val closed = res.optBoolean("closed")
                // With no chat object, null == true is false, so the profile counts as not
                // blocked.
                blocked = res.optJSONObject("chat")?.optBoolean("blocked") == true
                runOnUiThread {
                    val name = u.optString("name")
                    avatarId = u.optInt("avatar_id")
                    b.barTitle.text = name
                    b.name.text     = name
                    val handle = u.optString("nick").ifBlank { u.optString("login") }
                    b.login.text    = if (handle.isBlank()) "" else "@$handle"
                    b.status.text   = u.optString("status")
                    b.status.visibility = if (u.optString("status").isBlank()) View.GONE else View.VISIBLE
                    // Online status takes priority; otherwise an open profile or a response not
                    // marked closed shows "recently", and only a closed one hides it.
                    b.online.text   = when {
                        u.optBoolean("online") -> "● в сети"
                        u.optBoolean("profile_open") || !closed -> "был(а) недавно"
                        else -> "закрытый профиль"
                    }
                    Ui.paintAva(b.ava, name, avatarId, b.avaPhoto)
                    paintFriend()
                    paintBlock()

                    // Clears the old rows first, because each like calls load again and would
                    // otherwise duplicate every post.
                    b.posts.removeAllViews()
                    if (closed) {
                        b.postsTitle.text = "Закрытый профиль. Записи видят только друзья."
                    } else if (posts.length() == 0) {
                        b.postsTitle.text = "Записей пока нет"
                    } else b.postsTitle.text = "Записи"
                    // The title reflects closed or empty, but the loop still adds whatever posts
                    // the response holds.
                    for (i in 0 until posts.length()) addPost(posts.getJSONObject(i))
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun addPost(p: JSONObject) {
        val row = ItemPostBinding.inflate(LayoutInflater.from(this), b.posts, false)
        // Если автор не указан, подставляем имя и аватар текущей страницы.
        val u = p.optJSONObject("user")
        val aName = u?.optString("name").orEmpty().ifBlank { b.name.text.toString() }
        // The author's avatar id is used when it is positive; otherwise the page's avatarId is
        // used.
        Ui.paintAva(row.root.findViewById<TextView>(R.id.ava), aName, Ui.avaId(u).takeIf { it > 0 } ?: avatarId,
            row.root.findViewById<ImageView>(R.id.avaPhoto))
        row.name.text = aName
        // handle and follow are nullable bindings, so these lines do nothing when the row layout
        // lacks the view.
        row.handle?.text = u?.optString("nick").orEmpty().let { if (it.isBlank()) "" else "@$it" }
        row.time.text = Ui.shortTime(p.optString("created_at"))

        row.follow?.visibility = View.GONE

        val txt = p.optString("text")
        row.text.text = txt
        row.text.visibility = if (txt.isBlank()) View.GONE else View.VISIBLE
        // A count of 0 shows a bare heart; 5 shows "♡ 5".
        row.like.text = if (p.optInt("likes") > 0) "♡ ${p.optInt("likes")}" else "♡"
        row.like.setOnClickListener {
            // A failed like shows its error. A success reloads the whole profile to refresh the
            // counts.
            Thread { try { Api.post("/api/posts/${p.optInt("id")}/like")
                runOnUiThread { load() } } catch (e: Exception) { runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show() } } }.start()
        }
        row.comment.text = if (p.optInt("comments") > 0) "↩ ${p.optInt("comments")}" else "↩"
        val mid = p.optInt("media_id")
        // Converts 16 dp to pixels for the corner radius: at density 2.0 the radius is 32 px.
        Ui.round(row.photo, 16f * row.photo.resources.displayMetrics.density)
        Media.show(row.photo, mid)
        // Posts without media have media_id 0, so tapping their photo does nothing.
        row.photo.setOnClickListener { if (mid > 0) PhotoActivity.open(this, mid) }
        b.posts.addView(row.root)
    }
}
