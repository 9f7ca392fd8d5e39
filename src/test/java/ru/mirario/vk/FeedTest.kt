/*
 * Exercises the feed tab of MainActivity against the stub server: friends' posts, likes, comments,
 * the post draft, attached photos and stories. Each test signs in a fresh user and creates content
 * as other users through Env.call. It then opens the main screen on the feed tab and waits with
 * Env.until for the lists to show that content. Results are checked both in the views and through
 * the server's API. The feed list counts one row ahead of its posts, so a single post gives an
 * item count of 2 and sits at position 1.
 */
package ru.mirario.vk

import android.content.DialogInterface
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Env.end after every test clears the session and destroys the screens that were opened.
     */
    @After fun end() = Env.end()
    private lateinit var a: MainActivity

    /**
     * The feed is reached by selecting its item in the bottom navigation of MainActivity.
     */
    private fun open() {
        a = Env.main()
        Env.nav(a).selectedItemId = R.id.nav_feed
    }
    private fun <T : View> v(id: Int): T {
        // Measuring and laying out the whole window at 4000 px square before each lookup makes the
        // RecyclerViews bind their rows, so findViewHolderForAdapterPosition finds them.
        val d = a.window.decorView; val s = MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY)
        d.measure(s, s); d.layout(0, 0, 4000, 4000)
        return a.findViewById(id)
    }
    /**
     * Throws if row i has not been laid out.
     */
    private fun row(list: Int, i: Int) = v<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView
    private fun text(r: View, id: Int) = r.findViewById<TextView>(id).text.toString()
    private fun count(list: Int) = v<RecyclerView>(list).adapter!!.itemCount
    /**
     * Creates a friendship: the new peer Лев sends a request to me, and me accepts it, both
     * through the API.
     */
    private fun friend(me: Env.Peer) = Env.peer("Лев").also {
        Env.call("POST", "/api/friends/${me.id}", it.token); Env.call("POST", "/api/friends/${it.id}/accept", me.token)
    }
    private fun items(path: String, token: String) = Env.call("GET", path, token).getJSONArray("items")

    @Test fun friendsPostShownLikedAndCommented() {
        val me = Env.signIn(); val fr = friend(me)
        val pid = Env.call("POST", "/api/posts", fr.token, JSONObject().put("text", "Лес")).getInt("id")
        Env.call("POST", "/api/comments", fr.token, JSONObject().put("post_id", pid).put("text", "Первый"))
        open()
        // One post means two items, with the post at position 1.
        Env.until { count(R.id.list) == 2 }
        // The comment button shows the comment count after an arrow, so one comment reads "↩ 1".
        assertEquals(listOf("Лев", "Лес", "↩ 1"), listOf(R.id.name, R.id.text, R.id.comment).map { text(row(R.id.list, 1), it) })
        row(R.id.list, 1).findViewById<View>(R.id.like).performClick()
        // The like label changes to a heart followed by the count, and the server must then report
        // one like on that post.
        Env.until { text(row(R.id.list, 1), R.id.like) == "♡ 1" }
        assertEquals(1, items("/api/feed", fr.token).getJSONObject(0).getInt("likes"))

        row(R.id.list, 1).findViewById<View>(R.id.comment).performClick()
        val d = Env.dialog()
        val input = Env.edit(d.window!!.decorView)!!
        // The dialog's input and the label listing existing comments share a parent; the label is
        // its first child.
        val shown = (input.parent as ViewGroup).getChildAt(0) as TextView
        // Existing comments arrive asynchronously, one "name: text" line each.
        Env.until { shown.text.toString() == "Лев: Первый\n" }
        input.setText("Красиво")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Posting is asynchronous, so the server is polled until the second comment exists.
        Env.until { items("/api/comments?post_id=$pid", fr.token).length() == 2 }
        assertEquals("Красиво", items("/api/comments?post_id=$pid", fr.token).getJSONObject(1).getString("text"))
    }

    @Test fun viewReboundWithoutMediaStaysHidden() {
        val me = Env.signIn(); open()
        // Uploads a real image so that the first show call has something to load.
        val mid = Env.call("POST", "/api/upload", me.token, JSONObject().put("mime", "image/jpeg").put("data", Env.b64(Env.jpeg()))).getInt("id")
        val iv = ImageView(a).also { a.findViewById<ViewGroup>(android.R.id.content).addView(it) }
        // a recycled row: shown with a photo, then at once with none while the photo still loads
        Media.show(iv, mid); Media.show(iv, 0)
        // Gives the load for mid time to finish and post back, then runs the main looper; the
        // finished load must not overwrite the later empty binding.
        Thread.sleep(500); Env.idle(10)
        assertEquals(View.GONE to null, iv.visibility to iv.drawable)
    }

    @Test fun draftKeptTextAndPhotoPublished() {
        val me = Env.signIn(); App.draftPost = "Черновик"
        open()
        val t = v<EditText>(R.id.postText)
        assertEquals("Черновик", t.text.toString())
        // Gaining and then losing focus is what stores the typed text in App.draftPost.
        t.setText("Утро"); t.requestFocus(); t.clearFocus()
        assertEquals("Утро", App.draftPost)
        v<View>(R.id.btnPost).performClick()
        // After posting, the field empties and the new post appears as the list's second item.
        Env.until { t.text.isEmpty() && count(R.id.list) == 2 }
        assertEquals("", App.draftPost)
        assertEquals("Утро", items("/api/feed", me.token).getJSONObject(0).getString("text"))

        v<View>(R.id.btnPhoto).performClick(); Env.pick(a)
        // The picker result attaches the file, and the hint names the kind of attachment.
        Env.until { v<TextView>(R.id.attachHint).text == "Прикреплено: photo" }
        t.setText("Кот"); v<View>(R.id.btnPost).performClick()
        Env.until { count(R.id.list) == 3 }
        val p = items("/api/feed", me.token).getJSONObject(0)
        assertEquals(listOf("Кот", "photo"), listOf(p.getString("text"), p.getString("kind")))
        assertTrue(p.getInt("media_id") > 0)
        // The hint is hidden after posting, so the attachment does not carry over to the next
        // post.
        assertEquals(View.GONE, v<View>(R.id.attachHint).visibility)
    }

    @Test fun storyAddedFromPhotoAndOpened() {
        val me = Env.signIn(); val fr = friend(me)
        Env.call("POST", "/api/stories", fr.token, JSONObject().put("text", "Море"))
        open()
        // The stories row holds an adding tile plus the friend's story.
        Env.until { count(R.id.stories) == 2 }
        assertEquals("История", text(row(R.id.stories, 0), R.id.name))
        // The first tile opens the picker; the chosen photo is attached as a story, shown through
        // the same hint used for posts.
        row(R.id.stories, 0).performClick(); Env.pick(a)
        Env.until { v<TextView>(R.id.attachHint).text == "Прикреплено: story" }
        v<View>(R.id.btnPost).performClick()
        Env.until { count(R.id.stories) == 3 }
        // The user's own story comes first in /api/stories and carries an uploaded media id.
        val mid = items("/api/stories", me.token).getJSONObject(0).getInt("media_id")
        assertTrue(mid > 0)
        // A story never shows up as a post in the feed.
        assertEquals(0, items("/api/feed", me.token).length())

        // A story with media opens PhotoActivity with its media id; the text-only story at
        // position 2 shows its text in a dialog instead.
        row(R.id.stories, 1).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name to mid, i.component!!.className to i.getIntExtra("media_id", 0))
        row(R.id.stories, 2).performClick()
        val d = Env.dialog()
        assertEquals("Море", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
