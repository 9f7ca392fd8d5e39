package ru.mirario.vk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val open = mutableListOf<ActivityController<*>>()
    @After fun close() { open.forEach { it.pause().stop().destroy() }; Env.end() }

    private fun tag() = "x${System.nanoTime() % 10_000_000}"
    private fun chat(i: Intent) = Robolectric.buildActivity(ChatActivity::class.java, i).setup().also { open += it }.get()
    private fun chat(p: Env.Peer) = chat(Intent().putExtra("user_id", p.id).putExtra("name", p.name))
    private fun rows(a: Activity): List<View> {
        val d = a.window.decorView; val s = makeMeasureSpec(2000, EXACTLY)
        d.measure(s, s); d.layout(0, 0, 2000, 2000)
        val l = a.findViewById<RecyclerView>(R.id.list)
        return (0 until l.childCount).map { l.getChildAt(it) }
    }
    private fun <T : View> View.v(id: Int) = findViewById<T>(id)
    private fun texts(a: Activity) = rows(a).map { it.v<TextView>(R.id.bubble).text.toString() }
    private fun say(from: Env.Peer, to: Env.Peer, t: String) = Env.call("POST", "/api/chats/${to.id}/messages", from.token,
        JSONObject().put("text", t)).getJSONObject("message").getInt("id")
    private fun msgs(p: Env.Peer, with: Env.Peer): JSONArray = Env.call("GET", "/api/chats/${with.id}/messages", p.token).getJSONArray("items")
    private fun send(a: Activity, t: String) { a.findViewById<EditText>(R.id.input).setText(t); a.findViewById<View>(R.id.send).performClick() }
    private fun menu(r: View, i: Int) {
        r.performLongClick()
        val l = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        l.performItemClick(l.adapter.getView(i, null, l), i, 0)
    }
    private fun edit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    @Test fun openedFromDialogRow() {
        val me = Env.signIn(); val t = tag(); val ada = Env.peer("Ада$t")
        say(ada, me, "Привет")
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().also { open += it }.get()
        Env.until { rows(m).size == 1 }
        rows(m)[0].performClick()
        val a = chat(shadowOf(m).nextStartedActivity)
        Env.until { texts(a) == listOf("Привет") }
        assertEquals("Ада$t", a.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnInvite).visibility)
    }

    @Test fun textSentAndSeenByOtherSide() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        send(a, " Как дела? ")
        Env.until { msgs(ada, me).length() == 1 && texts(a) == listOf("Как дела?") }
        val s = msgs(ada, me).getJSONObject(0)
        assertEquals(listOf("Как дела?", "text", me.id), listOf(s.getString("text"), s.getString("kind"), s.getInt("from_id")))
        assertEquals("", a.findViewById<EditText>(R.id.input).text.toString())
    }

    @Test fun emptyMessageNotSent() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        send(a, "   ")
        assertEquals("Пустое сообщение", ShadowToast.getTextOfLatestToast())
        assertEquals(0, msgs(ada, me).length())
    }

    @Test fun incomingMessagePolledAndMarkedRead() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        say(ada, me, "Ты тут?")
        Env.until(8000) { texts(a) == listOf("Ты тут?") }
        Env.until { Env.call("GET", "/api/dialogs", me.token).getJSONArray("items").getJSONObject(0).getInt("unread") == 0 }
    }

    @Test fun photoPickedSentAndShown() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        a.findViewById<View>(R.id.btnAttach).performClick(); a.findViewById<View>(R.id.btnPhoto).performClick()
        val f = File(a.cacheDir, "p.jpg")
        f.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Env.until { msgs(ada, me).length() == 1 }
        val s = msgs(ada, me).getJSONObject(0)
        assertEquals("photo", s.getString("kind")); assertTrue(s.getInt("media_id") > 0)
        Env.until { rows(a).size == 1 && (rows(a)[0].v<ImageView>(R.id.photo).drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals(View.VISIBLE, rows(a)[0].v<View>(R.id.photo).visibility)
    }

    @Test fun voiceRecordedSentAndPlayed() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        val bytes = ByteArray(64) { it.toByte() }
        File(a.cacheDir, "voice.m4a").writeBytes(bytes)
        val mic = a.findViewById<View>(R.id.btnMic)
        for (e in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 1f, 1f, 0))
        Env.until { msgs(ada, me).length() == 1 }
        val s = msgs(ada, me).getJSONObject(0); val mid = s.getInt("media_id")
        assertEquals("voice", s.getString("kind"))
        val c = URL("${Env.server.base}/api/media/$mid").openConnection().apply { setRequestProperty("Authorization", "Bearer ${ada.token}") }
        assertTrue(bytes.contentEquals(c.getInputStream().readBytes()))

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        Env.until { rows(a).size == 1 && rows(a)[0].v<View>(R.id.voiceBox).visibility == View.VISIBLE }
        rows(a)[0].v<View>(R.id.voicePlay).performClick()
        Env.until { VoicePlay.active() == mid && VoicePlay.lastPlaying }
        assertEquals(R.drawable.ic_pause, shadowOf(rows(a)[0].v<ImageView>(R.id.voicePlay).drawable).createdFromResId)
    }

    @Test fun replySentWithQuote() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val q = say(ada, me, "Вопрос")
        val a = chat(ada)
        Env.until { texts(a) == listOf("Вопрос") }
        menu(rows(a)[0], 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.replyBar).visibility)
        assertEquals("Вопрос", a.findViewById<TextView>(R.id.replyPreview).text.toString())
        send(a, "Ответ")
        Env.until { msgs(ada, me).length() == 2 && rows(a).size == 2 }
        assertEquals(q, msgs(ada, me).getJSONObject(1).getInt("reply_to"))
        val quote = rows(a)[1].v<TextView>(R.id.replyQuote)
        assertEquals(View.VISIBLE to "Вопрос", quote.visibility to quote.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.replyBar).visibility)
    }

    @Test fun messageLiked() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        say(ada, me, "Смотри")
        val a = chat(ada)
        Env.until { rows(a).size == 1 }
        assertEquals(View.GONE, rows(a)[0].v<View>(R.id.likeMark).visibility)
        menu(rows(a)[0], 2)
        Env.until { rows(a)[0].v<TextView>(R.id.likeMark).let { it.visibility == View.VISIBLE && it.text == "♥ 1" } }
        assertEquals(1, msgs(ada, me).getJSONObject(0).getInt("likes"))
    }

    @Test fun groupChatInvitesMember() {
        val me = Env.signIn(); val t = tag(); val owner = Env.peer("Ада"); val lev = Env.peer("Лев$t")
        val gid = Env.call("POST", "/api/groups", owner.token, JSONObject().put("title", "Клуб")).getInt("id")
        Env.call("POST", "/api/groups/$gid/join", me.token)
        val a = chat(Intent().putExtra("group_id", gid).putExtra("name", "Клуб"))
        Env.until { a.findViewById<TextView>(R.id.sub).text == "2 участников" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnCall).visibility)
        a.findViewById<View>(R.id.btnInvite).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        edit(d.window!!.decorView)!!.setText("Лев$t")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Env.until { ShadowToast.getTextOfLatestToast() == "Приглашение отправлено" }
        Env.call("POST", "/api/groups/$gid/messages", lev.token, JSONObject().put("text", "Всем привет"))
        Env.until(8000) { texts(a) == listOf("Лев$t\nВсем привет") }
        send(a, "Привет, Лев")
        Env.until { Env.call("GET", "/api/groups/$gid/messages", lev.token).getJSONArray("items").length() == 2 }
    }
}
