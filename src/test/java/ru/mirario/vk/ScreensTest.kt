/*
 * Robolectric tests for the search, profile, photo viewer and drawing screens, run against a
 * backend reached through Env.call. Each test seeds data through the HTTP API as a second user
 * from Env.peer, opens the screen with an Intent and waits on the views. It then checks the
 * widgets and the Intents captured by shadowOf, and confirms side effects by asking the API again.
 * search() fills peer, gid and mid, so the two tests that read those fields must call it first.
 * Env.end() runs after every test.
 */
package ru.mirario.vk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Legacy graphics mode is used; the drawing test reads the path history that the Canvas shadow
 * records under it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ScreensTest {
    /**
     * Filled by search(): the matching user, the group they created and the media id of their
     * uploaded photo, which started Intents are compared against.
     */
    private lateinit var peer: Env.Peer
    private var gid = 0
    private var mid = 0

    @After fun end() = Env.end()

    /**
     * Uploads Env.jpeg() as base64 with an image/jpeg mime type as user p and returns the new
     * media id.
     */
    private fun upload(p: Env.Peer) = Env.call("POST", "/api/upload", p.token,
        JSONObject().put("mime", "image/jpeg").put("data", Env.b64(Env.jpeg()))).getInt("id")
    /**
     * Replaces the search field text and then lets the screen idle for 300 ms, so each change is
     * handled before the next step.
     */
    private fun type(a: Activity, s: String) { a.findViewById<EditText>(R.id.input).setText(s); Env.idle(300) }

    /** The search screen on a word that finds one person, one chat with them, their group and their post. */
    private fun search(): SearchActivity {
        val me = Env.signIn()
        // A word made unique by nanoTime, so only the data seeded here can match the query.
        val w = "w${System.nanoTime()}"
        // The peer's name contains the word, so both the person and the chat with them match it.
        peer = Env.peer("Зоя $w")
        gid = Env.call("POST", "/api/groups", peer.token, JSONObject().put("title", "Клуб $w")).getInt("id")
        mid = upload(peer)
        // The post text contains the word and carries the uploaded photo, so its row leads to the
        // photo viewer.
        Env.call("POST", "/api/posts", peer.token, JSONObject().put("text", "пост $w").put("media_id", mid))
        // A message from the peer creates the chat with the signed-in user that the chat section
        // should find.
        Env.say(peer, me, "привет")
        val a = Env.open(SearchActivity::class.java, Intent().putExtra("q", w))
        Env.idle(300)
        // Eight rows are four section headers, each followed by its one result: 0 and 1 people, 2
        // and 3 chats, 4 and 5 groups, 6 and 7 posts.
        Env.until { Env.rows(a).size == 8 }
        return a
    }

    /**
     * Header rows are included, because each row's name view holds either the section title or the
     * result's name.
     */
    private fun names(a: Activity) = Env.rows(a).map { it.findViewById<TextView>(R.id.name).text.toString() }

    @Test fun searchOpensPersonGroupAndPost() {
        val a = search()
        val r = Env.rows(a)
        // Row 1 is the person, which must open their profile with user_id set.
        r[1].performClick()
        val person = shadowOf(a).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name to peer.id, person.component!!.className to person.getIntExtra("user_id", 0))
        // Row 7 is the post, which must open the photo viewer on the media id attached in
        // search().
        r[7].performClick()
        val photo = shadowOf(a).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name to mid, photo.component!!.className to photo.getIntExtra("media_id", 0))
        // Row 5 is the group; its chat opens only after a network step, so the started Intent is
        // polled for rather than read at once.
        r[5].performClick()
        var chat: Intent? = null
        Env.until { shadowOf(a).nextStartedActivity?.also { chat = it } != null }
        assertEquals(ChatActivity::class.java.name to gid, chat!!.component!!.className to chat!!.getIntExtra("group_id", 0))
        // The group began with its creator alone, so two members show that tapping the row joined
        // the signed-in user.
        assertEquals(2, Env.call("GET", "/api/groups/$gid", peer.token).getJSONObject("group").getInt("members"))
    }

    @Test fun searchTabsRebuildFromLastReply() {
        val a = search()
        val n = peer.name
        // The peer's name is the greeting word plus the unique word, so substringAfter(' ') gives
        // that word back and rebuilds the group title.
        val g = "Клуб " + n.substringAfter(' ')
        // The chat row and the post row are both labelled with the peer's name.
        val all = listOf("Люди", n, "Чаты", n, "Группы", g, "Записи", n)
        assertEquals(all, names(a))
        // each tab shows its section at once, without a new request
        mapOf(R.id.tabPeople to listOf("Люди", n), R.id.tabChats to listOf("Чаты", n), R.id.tabGroups to listOf("Группы", g),
            R.id.tabPosts to listOf("Записи", n), R.id.tabAll to all).forEach { (tab, want) -> a.click(tab); assertEquals(want, names(a)) }
        val hint = a.findViewById<TextView>(R.id.hint)
        // A fresh word that matches nothing must make the hint visible with the no-results text.
        type(a, "нет${System.nanoTime()}")
        Env.until { hint.visibility == View.VISIBLE }
        assertEquals("Ничего не нашли", hint.text.toString())
        // Clearing the field empties the list on every tab and swaps the hint back to the prompt.
        type(a, "")
        a.click(R.id.tabPeople)
        assertEquals(emptyList<String>(), names(a))
        assertEquals("Напиши имя, группу или слово из чата", hint.text.toString())
        // a reply that comes after the field was cleared doesn't fill the list again
        a.click(R.id.tabAll)
        // The query is typed around h.accept() and cleared before h and held are closed, so a
        // reply can only land once the field is empty.
        val h = Env.hold()
        type(a, n)
        val held = h.accept()
        type(a, "")
        h.close(); held.close()
        // Real time passes so a delayed reply has had its chance before the list is checked.
        Thread.sleep(1500); Env.idle(100)
        assertEquals(emptyList<String>(), names(a))
    }

    /**
     * Selecting the search tab launches SearchActivity; after the host is recreated it must not
     * launch again and the title must show the main page.
     */
    @Test fun searchTabKeepsThePageWhenMainIsRecreated() {
        Env.signIn()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Env.nav(c.get()).selectedItemId = R.id.nav_search
        assertEquals(SearchActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        c.recreate()
        // Drains every Intent started so far by reading until the queue gives null.
        val started = generateSequence { shadowOf(c.get()).nextStartedActivity }.map { it.component?.className }.toList()
        assertEquals("Мессенджер" to false, c.get().text(R.id.title) to started.contains(SearchActivity::class.java.name))
        // An activity built with Robolectric.buildActivity is outside Env.open, so its lifecycle
        // is ended here by hand.
        c.pause().stop().destroy()
    }

    /**
     * Goes through ProfileActivity.open on a plain host activity, so the test uses the same Intent
     * the app would build.
     */
    private fun profile(p: Env.Peer): ProfileActivity {
        val host = Env.open(Activity::class.java)
        ProfileActivity.open(host, p.id, p.name)
        // A non-empty online line is taken as the sign that the profile has finished loading.
        return Env.open(ProfileActivity::class.java, shadowOf(host).nextStartedActivity).also { a -> Env.until { a.text(R.id.online).isNotEmpty() } }
    }

    @Test fun profileShowsUserAndPostsAndLikes() {
        Env.signIn()
        val p = Env.peer("Лев")
        Env.call("POST", "/api/me", p.token, JSONObject().put("status", "на море"))
        Env.call("POST", "/api/posts", p.token, JSONObject().put("text", "Волна"))
        val a = profile(p)
        assertEquals(listOf(p.name, "на море", "Записи"), listOf(a.text(R.id.name), a.text(R.id.status), a.text(R.id.postsTitle)))
        val posts = a.findViewById<ViewGroup>(R.id.posts)
        // Exactly one post row, with the text posted above.
        assertEquals(listOf(1, "Волна"), listOf(posts.childCount, posts.getChildAt(0).findViewById<TextView>(R.id.text).text.toString()))
        posts.getChildAt(0).findViewById<View>(R.id.like).performClick()
        // After the like the list must still hold one row, and its counter must read one.
        Env.until { posts.childCount == 1 && posts.getChildAt(0).findViewById<TextView>(R.id.like).text.toString() == "♡ 1" }
        // The like also reached the server, as seen by the post's author.
        assertEquals(1, Env.call("GET", "/api/profile/${p.id}", p.token).getJSONArray("items").getJSONObject(0).getInt("likes"))
    }

    @Test fun profileButtonsOpenChatAndTalkRequestFriendAndBlock() {
        val me = Env.signIn()
        val p = Env.peer("Лев")
        val a = profile(p)
        // Each button is clicked in turn and the Intent it started is captured.
        val started = listOf(R.id.btnMsg, R.id.btnCall, R.id.btnCam).map { a.click(it); shadowOf(a).nextStartedActivity }
        assertEquals(listOf(ChatActivity::class.java.name, TalkActivity::class.java.name, TalkActivity::class.java.name), started.map { it.component!!.className })
        assertEquals(listOf(p.id, p.id, p.id), started.map { it.getIntExtra("user_id", 0) })
        // The message Intent carries the name and no kind; the call and camera buttons send
        // "voice" and "video".
        assertEquals(listOf(p.name, null, "voice", "video"), listOf(started[0].getStringExtra("name")) + started.map { it.getStringExtra("kind") })
        a.click(R.id.btnFriend)
        Env.until { a.text(R.id.btnFriend) == "Заявка отправлена" }
        // Seen from the peer's side, the request shows up as incoming.
        assertEquals("in", Env.call("GET", "/api/profile/${me.id}", p.token).getString("relation"))
        a.click(R.id.btnBlock)
        Env.until { a.isFinishing }
        // After blocking, the peer's message to the signed-in user is refused with the blacklist
        // error.
        assertEquals("Вы в чёрном списке", Env.say(p, me, "эй").getString("error"))
    }

    @Test fun profileIncomingRequestDeclinedClosedProfileAndOwn() {
        val me = Env.signIn()
        val p = Env.peer("Лев")
        // The peer sends a friend request first, so the profile must offer to accept it and show a
        // decline button.
        Env.call("POST", "/api/friends/${me.id}", p.token)
        // A closed profile hides the post made next: no rows, and the posts title turns into the
        // closed-profile notice.
        Env.call("POST", "/api/me", p.token, JSONObject().put("profile_open", false))
        Env.call("POST", "/api/posts", p.token, JSONObject().put("text", "тайна"))
        val a = profile(p)
        assertEquals(listOf("Принять", "Закрытый профиль. Записи видят только друзья."), listOf(a.text(R.id.btnFriend), a.text(R.id.postsTitle)))
        assertEquals(listOf(View.VISIBLE, 0), listOf(a.findViewById<View>(R.id.btnDecline).visibility, a.findViewById<ViewGroup>(R.id.posts).childCount))
        a.click(R.id.btnDecline)
        Env.until { a.text(R.id.btnFriend) == "В друзья" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnDecline).visibility)
        // Declining clears the relation on the server as well.
        assertEquals("none", Env.call("GET", "/api/profile/${me.id}", p.token).getString("relation"))
        // On the user's own profile both the action row and the block button are hidden.
        val own = profile(me)
        assertEquals(listOf(View.GONE, View.GONE), listOf(own.findViewById<View>(R.id.actions).visibility, own.findViewById<View>(R.id.btnBlock).visibility))
    }

    @Test fun photoShownAndLikedByDoubleTap() {
        Env.signIn()
        val p = Env.peer()
        val m = upload(p)
        val a = Env.open(PhotoActivity::class.java, Intent().putExtra("media_id", m))
        val photo = a.findViewById<ImageView>(R.id.photo)
        // Env.jpeg() decodes 4 px wide, so the width check confirms the uploaded image is shown;
        // the like label has no count yet.
        Env.until { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 4 && a.text(R.id.like) == "♡ Нравится" }
        // Two clicks in a row act as the double tap that likes the photo.
        photo.performClick(); photo.performClick()
        Env.until { a.text(R.id.like) == "♥ 1" }
        assertEquals(1, Env.call("GET", "/api/media/$m/info", p.token).getInt("likes"))
    }

    @Test fun photoZoomPansWithTheFingerLeftAndRecentresAtOneX() {
        Env.signIn()
        val a = Env.open(PhotoActivity::class.java, Intent().putExtra("media_id", upload(Env.peer())))
        val photo = a.findViewById<ZoomImageView>(R.id.photo)
        Env.until { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 4 }
        // The view is given an exact 1000×1000 size and layout, and its bitmap is set again, so
        // the fitted matrix is worked out for that size.
        photo.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY))
        photo.layout(0, 0, 1000, 1000); photo.setImageBitmap((photo.drawable as BitmapDrawable).bitmap); Env.idle(10)
        // The 3×3 fitted matrix at 1x, the reference the final check compares against.
        val fitted = FloatArray(9).also { photo.imageMatrix.getValues(it) }.toList()
        // one event of a two-finger gesture; x of each finger down, at y 500
        fun touch(act: Int, vararg xs: Float) = photo.onTouchEvent(MotionEvent.obtain(0, 1000, act, xs.size,
            Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 500f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Pointer index 1 placed in the action's index bits, which marks the second finger on
        // POINTER_DOWN and POINTER_UP; the shift is 8, giving 0x100.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        fun tx() = FloatArray(9).also { photo.imageMatrix.getValues(it) }[Matrix.MTRANS_X]
        // The fingers start 400 px apart and spread to 500 px and then 600 px, zooming in.
        touch(MotionEvent.ACTION_DOWN, 300f); touch(MotionEvent.ACTION_POINTER_DOWN or second, 300f, 700f)
        touch(MotionEvent.ACTION_MOVE, 250f, 750f); touch(MotionEvent.ACTION_MOVE, 200f, 800f)
        touch(MotionEvent.ACTION_POINTER_UP or second, 200f, 800f)
        // The translation just after the second finger lifts; the remaining finger is still at x
        // 200.
        val x = tx()
        touch(MotionEvent.ACTION_MOVE, 210f)
        // Moving that finger from 200 to 210 must shift the image by exactly 10, so one finger
        // left over from a pinch pans without a jump.
        assertEquals(x + 10f, tx(), 0.01f)
        touch(MotionEvent.ACTION_UP, 210f)
        touch(MotionEvent.ACTION_DOWN, 200f); touch(MotionEvent.ACTION_POINTER_DOWN or second, 200f, 800f)
        // A second pinch opens from 600 px to 700 px and then closes to 500 px, ending narrower
        // than it started.
        touch(MotionEvent.ACTION_MOVE, 150f, 850f); touch(MotionEvent.ACTION_MOVE, 250f, 750f)
        // Every value, translation included, must be back to the fitted matrix, so the image is
        // recentred at 1x.
        assertEquals(fitted, FloatArray(9).also { photo.imageMatrix.getValues(it) }.toList())
    }

    @Test fun drawingSavedAsJpegAndPublishedFromFeed() {
        val me = Env.signIn()
        val m = Env.main()
        m.click(R.id.nav_feed)
        // The add button starts DrawActivity for a result; its request Intent is reused to open
        // the drawing screen and later to deliver the result.
        m.click(R.id.btnAdd)
        val req = shadowOf(m).nextStartedActivityForResult
        val d = Env.open(DrawActivity::class.java, req.intent)
        val cv = d.findViewById<DrawView>(R.id.canvas)
        // A stroke from (10,10) to (60,60): down, move and up.
        fun stroke() = listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)
            .forEach { (act, xy) -> cv.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, xy, xy, 0)) }
        // The first stroke uses the default colour, then colour c3 is picked and a second stroke
        // drawn.
        stroke(); d.click(R.id.c3); stroke()
        // each finished stroke keeps the colour it was drawn with
        val c = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).also { cv.draw(it) }
        // Exactly two paths are drawn, white then #FF6B6B, so changing the colour did not recolour
        // the earlier stroke.
        assertEquals(listOf(Color.WHITE, Color.parseColor("#FF6B6B")), (0 until shadowOf(c).pathPaintHistoryCount).map { shadowOf(c).getDrawnPathPaint(it).color })
        d.click(R.id.save)
        val res = shadowOf(d).resultIntent
        val uri = Uri.parse(res.getStringExtra("uri"))
        // The returned uri's last segment names the saved file in the app cache directory.
        val f = File(Env.app.cacheDir, uri.lastPathSegment!!)
        val saved = f.readBytes()
        assertEquals(listOf(Activity.RESULT_OK, "ru.mirario.vk.files"), listOf(shadowOf(d).resultCode, uri.authority))
        // The file begins with the JPEG start-of-image marker, 0xFF 0xD8 as signed bytes.
        assertArrayEquals(byteArrayOf(-1, -40), saved.copyOf(2))
        // The result is handed back to the main activity as if the drawing screen had returned it.
        shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, res)
        // The window is laid out at a phone size before the attach hint is looked up.
        m.window.decorView.let { it.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY)); it.layout(0, 0, 1080, 1920) }
        Env.until { m.findViewById<TextView>(R.id.attachHint)?.text.toString() == "Прикреплено: photo" }
        m.click(R.id.btnPost)
        var post: JSONObject? = null
        // The first feed item appears once the post has been published.
        Env.until { (Env.call("GET", "/api/feed", me.token).getJSONArray("items").optJSONObject(0)).also { post = it } != null }
        assertEquals("photo", post!!.getString("kind"))
        val up = Api.bytes("/api/media/${post!!.getInt("media_id")}")
        val a = BitmapFactory.decodeByteArray(saved, 0, saved.size)
        val b = BitmapFactory.decodeByteArray(up, 0, up.size)
        // The uploaded media decodes to the same width and height as the saved drawing.
        assertEquals(a.width to a.height, b.width to b.height)
    }
}
