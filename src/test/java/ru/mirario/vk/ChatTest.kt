/*
 * Robolectric tests for the chat screen against the Env server. Each test signs in, makes peer
 * accounts, opens ChatActivity with an intent and drives its views. It then checks both the rows
 * shown and the messages the server stored. Covered are sending, empty input, incoming messages
 * and read marks, photo and voice attachments, voice and round-video playback, replies, likes and
 * group invites. Env.until waits for the screen's asynchronous loads before each assertion.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @After fun end() = Env.end()

    private fun chat(i: Intent) = Env.open(ChatActivity::class.java, i)
    /**
     * A one-to-one chat is opened by user_id, with the peer's name as an extra.
     */
    private fun chat(p: Env.Peer) = chat(Intent().putExtra("user_id", p.id).putExtra("name", p.name))
    private fun <T : View> View.v(id: Int) = findViewById<T>(id)
    /**
     * Bubble texts of the shown rows, in list order.
     */
    private fun texts(a: Activity) = Env.rows(a).map { it.v<TextView>(R.id.bubble).text.toString() }
    private fun msgs(p: Env.Peer, with: Env.Peer): JSONArray = Env.call("GET", "/api/chats/${with.id}/messages", p.token).getJSONArray("items")
    private fun send(a: Activity, t: String) { a.findViewById<EditText>(R.id.input).setText(t); a.click(R.id.send) }
    /**
     * A long press opens the message menu dialog and picks item i; these tests use 0 for reply and
     * 2 for like.
     */
    private fun menu(r: View, i: Int) {
        r.performLongClick(); Env.dialog().choose(i)
    }

    @Test fun openedFromDialogRow() {
        val me = Env.signIn(); val t = Env.tag(); val ada = Env.peer("Ада$t")
        Env.say(ada, me, "Привет")
        val m = Env.main()
        Env.until { Env.rows(m).size == 1 }
        Env.rows(m)[0].performClick()
        // The intent the row click started is passed on to open the screen.
        val a = chat(shadowOf(m).nextStartedActivity)
        Env.until { texts(a) == listOf("Привет") }
        assertEquals("Ада$t", a.text(R.id.title))
        // Invite is hidden in a one-to-one chat; the group test below uses it.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnInvite).visibility)
    }

    @Test fun textSentAndSeenByOtherSide() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        // Spaces around the text are trimmed before sending, and the input is cleared afterwards.
        send(a, " Как дела? ")
        Env.until { msgs(ada, me).length() == 1 && texts(a) == listOf("Как дела?") }
        val s = msgs(ada, me).getJSONObject(0)
        assertEquals(listOf("Как дела?", "text", me.id), listOf(s.getString("text"), s.getString("kind"), s.getInt("from_id")))
        assertEquals("", a.text(R.id.input))
    }

    @Test fun emptyMessageNotSent() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        // Whitespace only counts as empty: a toast is shown and nothing reaches the server.
        send(a, "   ")
        assertEquals("Пустое сообщение", ShadowToast.getTextOfLatestToast())
        assertEquals(0, msgs(ada, me).length())
    }

    @Test fun incomingMessagePolledAndMarkedRead() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        Env.say(ada, me, "Ты тут?")
        // A bound of 8000 is passed, since the message arrives only through the open screen's own
        // later fetch.
        Env.until(8000) { texts(a) == listOf("Ты тут?") }
        // Once the screen has shown the message, it marks it read and unread on the dialog drops
        // to 0.
        Env.until { Env.call("GET", "/api/dialogs", me.token).getJSONArray("items").getJSONObject(0).getInt("unread") == 0 }
    }

    @Test fun photoPickedSentAndShown() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        // Attach, then photo; Env.pick then answers the picker.
        a.click(R.id.btnAttach); a.click(R.id.btnPhoto); Env.pick(a)
        Env.until { msgs(ada, me).length() == 1 }
        val s = msgs(ada, me).getJSONObject(0)
        assertEquals("photo", s.getString("kind")); assertTrue(s.getInt("media_id") > 0)
        // Done once the row's image holds a decoded bitmap, meaning the photo was fetched and
        // drawn.
        Env.until { Env.rows(a).size == 1 && (Env.rows(a)[0].v<ImageView>(R.id.photo).drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals(View.VISIBLE, Env.rows(a)[0].v<View>(R.id.photo).visibility)
    }

    @Test fun voiceRecordedSentAndPlayed() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = chat(ada)
        // Bytes 0 to 63 are placed at voice.m4a in the cache. The media fetched later must equal
        // them, showing that this file is what gets uploaded.
        val bytes = ByteArray(64) { it.toByte() }
        File(a.cacheDir, "voice.m4a").writeBytes(bytes)
        val mic = a.findViewById<View>(R.id.btnMic)
        // A press and release on the mic at the same event time records and sends.
        for (e in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 1f, 1f, 0))
        Env.until { msgs(ada, me).length() == 1 }
        val s = msgs(ada, me).getJSONObject(0); val mid = s.getInt("media_id")
        assertEquals("voice", s.getString("kind"))
        // Fetched straight from the server with the peer's bearer token, outside the app.
        val c = URL("${Env.server.base}/api/media/$mid").openConnection().apply { setRequestProperty("Authorization", "Bearer ${ada.token}") }
        assertTrue(bytes.contentEquals(c.getInputStream().readBytes()))

        // Every source gets a 3000 ms duration and no preparation delay, so shadow players can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        Env.until { Env.rows(a).size == 1 && Env.rows(a)[0].v<View>(R.id.voiceBox).visibility == View.VISIBLE }
        Env.rows(a)[0].v<View>(R.id.voicePlay).performClick()
        Env.until { VoicePlay.active() == mid && VoicePlay.lastPlaying }
        // The play button now shows the pause icon.
        assertEquals(R.drawable.ic_pause, shadowOf(Env.rows(a)[0].v<ImageView>(R.id.voicePlay).drawable).createdFromResId)
    }

    /**
     * Uploads 64 zero bytes as base64 with a video/mp4 type and returns the media id.
     */
    private fun upload(p: Env.Peer, kind: String) = Env.call("POST", "/api/upload", p.token,
        JSONObject().put("kind", kind).put("mime", "video/mp4").put("data", Env.b64(ByteArray(64)))).getInt("id")

    @Test fun voiceSwitchedWhileLoadingPlaysOnlyTheLast() {
        Env.signIn(); val ada = Env.peer("Ада")
        val first = upload(ada, "voice"); val last = upload(ada, "voice")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val made = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> made += p }
        // the second tap comes before the first clip has loaded
        VoicePlay.toggle(first); VoicePlay.toggle(last)
        Env.until { VoicePlay.lastPlaying }
        // Extra time for a late first load, which must not start a second player.
        Thread.sleep(500); Env.idle(10)
        // Only one player was created, and it plays the last clip.
        assertEquals(last to 1, VoicePlay.active() to made.size)
        VoicePlay.stop()
    }

    @Test fun circlePlayedFillingItsViewAndStopped() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        // The peer posts a circle message into the chat with the signed-in user.
        Env.call("POST", "/api/chats/${me.id}/messages", ada.token, JSONObject().put("kind", "circle").put("media_id", upload(ada, "circle")))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // a 4:3 video
        ShadowMediaPlayer.setCreateListener { _, s -> ReflectionHelpers.setField(s, "videoWidth", 320); ReflectionHelpers.setField(s, "videoHeight", 240) }
        val a = chat(ada)
        Env.until { Env.rows(a).size == 1 }
        val tv = Env.rows(a)[0].v<TextureView>(R.id.circleVideo)
        Env.rows(a)[0].v<View>(R.id.circleBox).performClick()
        Env.until { tv.surfaceTextureListener != null }
        // Hands a surface to the listener the screen installed, at the view's current size.
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), tv.width, tv.height)
        Env.until { CirclePlay.playing() }
        // it fills the round view and keeps its shape: only its width runs over
        val m = FloatArray(9).also { tv.getTransform(null).getValues(it) }
        // For 320 by 240, x is scaled by 320/240 = 1.333 and y by 1, so the height fits and the
        // sides overflow.
        assertEquals(4 / 3f, m[Matrix.MSCALE_X], 0.001f); assertEquals(1f, m[Matrix.MSCALE_Y], 0.001f)
        // stopped before its surface came: no listener is left to hand a surface to the released player
        CirclePlay.stop(); Env.rows(a)[0].v<View>(R.id.circleBox).performClick()
        // A second tap installs the listener again, and the next stop must remove it.
        assertTrue(tv.surfaceTextureListener != null)
        CirclePlay.stop()
        assertEquals(null, tv.surfaceTextureListener)
    }

    @Test fun replySentWithQuote() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val q = Env.say(ada, me, "Вопрос").getJSONObject("message").getInt("id")
        val a = chat(ada)
        Env.until { texts(a) == listOf("Вопрос") }
        // Menu item 0 opens the reply bar with the quoted text.
        menu(Env.rows(a)[0], 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.replyBar).visibility)
        assertEquals("Вопрос", a.text(R.id.replyPreview))
        send(a, "Ответ")
        Env.until { msgs(ada, me).length() == 2 && Env.rows(a).size == 2 }
        // The stored reply points at the quoted message id, its row shows the quote, and the bar
        // closes.
        assertEquals(q, msgs(ada, me).getJSONObject(1).getInt("reply_to"))
        val quote = Env.rows(a)[1].v<TextView>(R.id.replyQuote)
        assertEquals(View.VISIBLE to "Вопрос", quote.visibility to quote.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.replyBar).visibility)
    }

    @Test fun messageLiked() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        Env.say(ada, me, "Смотри")
        val a = chat(ada)
        Env.until { Env.rows(a).size == 1 }
        assertEquals(View.GONE, Env.rows(a)[0].v<View>(R.id.likeMark).visibility)
        // Menu item 2 likes the message: the mark appears with a count of 1 and the server's likes
        // reads 1.
        menu(Env.rows(a)[0], 2)
        Env.until { Env.rows(a)[0].v<TextView>(R.id.likeMark).let { it.visibility == View.VISIBLE && it.text == "♥ 1" } }
        assertEquals(1, msgs(ada, me).getJSONObject(0).getInt("likes"))
    }

    @Test fun groupChatInvitesMember() {
        val me = Env.signIn(); val t = Env.tag(); val owner = Env.peer("Ада"); val lev = Env.peer("Лев$t")
        // Another account creates the group and the signed-in user joins, giving two members.
        val gid = Env.call("POST", "/api/groups", owner.token, JSONObject().put("title", "Клуб")).getInt("id")
        Env.call("POST", "/api/groups/$gid/join", me.token)
        val a = chat(Intent().putExtra("group_id", gid).putExtra("name", "Клуб"))
        Env.until { a.text(R.id.sub) == "2 участников" }
        // Group chats hide the call button.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnCall).visibility)
        a.click(R.id.btnInvite)
        val d = Env.dialog()
        // The invite dialog takes the member's name in its text field.
        Env.edit(d.window!!.decorView)!!.setText("Лев$t")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Env.toast("Приглашение отправлено")
        Env.call("POST", "/api/groups/$gid/messages", lev.token, JSONObject().put("text", "Всем привет"))
        // Group rows put the sender's name on a line above the text.
        Env.until(8000) { texts(a) == listOf("Лев$t\nВсем привет") }
        send(a, "Привет, Лев")
        // The message goes to the group, so the invited member now sees two messages.
        Env.until { Env.call("GET", "/api/groups/$gid/messages", lev.token).getJSONArray("items").length() == 2 }
    }
}
