/*
 * Tests the lists of people and groups on the main screen and the adapter behind their rows: the
 * dialogs list, search, the chat long-press menu, friend requests, joining and creating groups,
 * and which action label a row shows. Rows are read through Env.rows and flattened by line into
 * text. Most assertions therefore compare whole lists of strings after waiting for the server's
 * data. The last test drives PersonAdapter directly, outside any screen, to map each relation and
 * row kind to its label and callback key.
 */
package ru.mirario.vk

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    @After fun end() = Env.end()
    // a row as "name|sub|unread|action", shown and non-blank parts only
    private fun line(r: View) = listOf(R.id.name, R.id.sub, R.id.unread, R.id.action)
        .mapNotNull { r.findViewById<TextView>(it)?.takeIf { v -> v.visibility == View.VISIBLE && v.text.isNotBlank() }?.text }
        .joinToString("|")
    private fun lines(a: Activity) = Env.rows(a).map(::line)
    private fun search(a: Activity, q: String) {
        a.findViewById<EditText>(R.id.search).setText(q)
        // Advancing 300 ms lets the search's delayed query run.
        Env.idle(300)
    }
    private fun act(a: Activity, i: Int) = Env.rows(a)[i].findViewById<View>(R.id.action).performClick()
    /**
     * The relation as seen by me toward o, such as friends, none or in.
     */
    private fun rel(me: Env.Peer, o: Env.Peer) = Env.call("GET", "/api/profile/${o.id}", me.token).getString("relation")
    private fun menu(a: Activity, row: Int): AlertDialog {
        Env.rows(a)[row].performLongClick()
        return Env.dialog()
    }
    /**
     * The item strings of the dialog's list, in order.
     */
    private fun AlertDialog.labels() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    private fun groups(a: Activity) {
        Env.nav(a).selectedItemId = R.id.nav_more
        // Groups are reached from the more tab, then services, then groups.
        a.click(R.id.btnServices); a.click(R.id.mGroups)
    }

    @Test fun messengerListsDialogsAndFindsPeople() {
        // The tag suffix makes the names unique, so a search for it matches only these users.
        val me = Env.signIn(); val t = Env.tag()
        val ada = Env.peer("Ада$t"); Env.peer("Вера$t")
        Env.say(ada, me, "Привет")
        val a = Env.main()
        // The dialog row shows the sender, the last message and an unread count of 1.
        Env.until { lines(a) == listOf("Ада$t|Привет|1") }
        Env.rows(a)[0].performClick()
        assertEquals(ada.id, Env.started(a, ChatActivity::class.java).getIntExtra("user_id", 0))
        search(a, t)
        // Search keeps the matching dialog and adds matching people who have no dialog after it.
        Env.until { lines(a) == listOf("Ада$t|Привет|1", "Вера$t") }
    }

    @Test fun chatMenuMutesArchivesBlocks() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        Env.say(ada, me, "Привет")
        val a = Env.main()
        Env.until { lines(a).size == 1 }
        fun chat() = Env.call("GET", "/api/chats/${ada.id}", me.token)
        // Menu item 1 mutes the chat and item 2 archives it.
        menu(a, 0).choose(1)
        Env.until { chat().getBoolean("muted") }
        menu(a, 0).choose(2)
        // Archived chats collapse into one row with their count.
        Env.until { lines(a) == listOf("Архив · 1") }
        Env.rows(a)[0].performClick()
        assertEquals("Архив", a.text(R.id.title))
        Env.until { lines(a) == listOf("Ада|Привет|1") }
        val d = menu(a, 0)
        // The labels follow the chat's state: mute becomes unmute and archive becomes unarchive.
        assertEquals(listOf("Открыть профиль", "Включить звук", "Убрать из архива", "Заблокировать"), d.labels())
        d.choose(3)
        Env.until { chat().getBoolean("blocked") }
        // Blocking keeps the mute and archive flags.
        assertTrue(chat().getBoolean("muted") && chat().getBoolean("archived"))
    }

    @Test fun friendsRequestsAcceptDeclineAddCancel() {
        val me = Env.signIn(); val t = Env.tag()
        val yu = Env.peer("Юля"); val zo = Env.peer("Зоя"); val ix = Env.peer("Икс$t")
        for (p in listOf(yu, zo)) Env.call("POST", "/api/friends/${me.id}", p.token)
        val a = Env.main()
        // btnAdd on the messages screen opens the friends list.
        a.click(R.id.btnAdd)
        assertEquals("Друзья", a.text(R.id.title))
        // Incoming requests are listed under Заявки with an accept action, and friends under
        // Друзья.
        Env.until { lines(a) == listOf("Заявки", "Юля|принять", "Зоя|принять", "Друзья") }
        // Accepting Юля moves her down among friends.
        act(a, 1)
        Env.until { lines(a) == listOf("Заявки", "Зоя|принять", "Друзья", "Юля") }
        // A long press on Зоя's request declines it; with no requests left, both headings
        // disappear.
        Env.rows(a)[1].performLongClick()
        Env.until { lines(a) == listOf("Юля") }
        assertEquals(listOf("friends", "none"), listOf(rel(me, yu), rel(me, zo)))
        search(a, t)
        // A stranger found by search offers a friend action; the first tap sends a request, which
        // ix sees as incoming, and the second tap cancels it.
        Env.until { lines(a) == listOf("Икс$t|в друзья") }
        act(a, 0)
        Env.until { lines(a) == listOf("Икс$t|отмена") }
        assertEquals("in", rel(ix, me))
        act(a, 0)
        Env.until { lines(a) == listOf("Икс$t|в друзья") }
        assertEquals("none", rel(ix, me))
    }

    @Test fun groupsListedSearchedJoined() {
        val me = Env.signIn(); val t = Env.tag(); val owner = Env.peer()
        fun make(title: String) = Env.call("POST", "/api/groups", owner.token,
            JSONObject().put("title", title).put("about", "шахматы")).getInt("id")
        val gid = make("Клуб$t"); make("Хор$t")
        val a = Env.main(); groups(a)
        // The newest group comes first, and its sub joins the member count and the description.
        Env.until { lines(a).take(2) == listOf("Хор$t|1 участников · шахматы|Вступить", "Клуб$t|1 участников · шахматы|Вступить") }
        search(a, "Клуб$t")
        Env.until { lines(a).size == 1 }
        // Joining opens the group's chat, and the server then counts two members including me.
        act(a, 0)
        val chat = Env.started(a, ChatActivity::class.java)
        assertEquals(gid to "Клуб$t", chat.getIntExtra("group_id", 0) to chat.getStringExtra("name"))
        val g = Env.call("GET", "/api/groups/$gid", me.token).getJSONObject("group")
        assertTrue(g.getBoolean("mine") && g.getInt("members") == 2)
    }

    @Test fun groupCreatedWithPicture() {
        val me = Env.signIn(); val a = Env.main(); groups(a)
        a.click(R.id.btnAdd)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.groupPicBox).performClick()
        val uri = Uri.parse("content://pics.test/1")  // a picker-style content uri (no provider: read as a stream)
        // The shadow resolver serves the JPEG bytes for this uri when the app opens it.
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { Env.jpeg().inputStream() }
        Env.pick(a, uri)
        d.findViewById<EditText>(R.id.groupTitle).setText("Кино")
        d.findViewById<View>(R.id.btnCreate).performClick()
        val chat = Env.started(a, ChatActivity::class.java)
        val g = Env.call("GET", "/api/groups/${chat.getIntExtra("group_id", 0)}", me.token).getJSONObject("group")
        assertEquals("Кино", g.getString("title"))
        // The new group's avatar id matches the one passed to the chat screen.
        assertTrue(g.getBoolean("mine") && g.getInt("avatar_id") > 0 && g.getInt("avatar_id") == chat.getIntExtra("avatar_id", 0))
    }

    @Test fun actionLabelsFollowRelationAndKind() {
        // The adapter inflates its rows with the app's theme.
        val ctx = ContextThemeWrapper(Env.app, R.style.Theme_Aura_Style)
        fun row(dialogs: Boolean, x: JSONObject): Pair<String, String> {
            var got = ""
            // The callback records the key of the last action clicked.
            val ad = PersonAdapter(listOf(x), dialogs) { _, k -> got = k }
            val h = ad.onCreateViewHolder(FrameLayout(ctx), ad.getItemViewType(0)); ad.onBindViewHolder(h, 0)
            val v = h.action!!
            // The action is clicked only when shown, so a hidden action gives "" to "".
            if (v.visibility == View.VISIBLE) v.performClick()
            return (if (v.visibility == View.VISIBLE) v.text.toString() else "") to got
        }
        // Builds a person row whose relation field says how the viewer stands toward Ян.
        fun u(rel: String) = JSONObject().put("user", JSONObject().put("id", 5).put("name", "Ян").put("relation", rel))
        fun g(mine: Boolean, rel: String = "") = JSONObject().put("kind", "group").put("title", "Клуб").put("mine", mine)
            .put("user", JSONObject().put("relation", rel))
        // In order: an unjoined group gives join; an own group gives nothing; in gives accept; the
        // req flag gives accept even with relation none; out gives cancel; friends and none give
        // nothing and friend; in dialogs mode none gives nothing but in still gives accept.
        assertEquals(listOf("Вступить" to "join", "" to "", "принять" to "accept", "принять" to "accept",
                "отмена" to "cancel", "" to "", "в друзья" to "friend", "" to "", "принять" to "accept"),
            listOf(row(false, g(false, "in")), row(false, g(true)), row(false, u("in")), row(false, u("none").put("req", true)),
                row(false, u("out")), row(false, u("friends")), row(false, u("none")), row(true, u("none")), row(true, u("in"))))
        // a holder that showed a person, then a group, keeps none of the person's avatar and long-press actions
        val got = mutableListOf<String>()
        val ad = PersonAdapter(listOf(u("in"), g(false)), false) { _, k -> got += k }
        // The holder is created for view type 1 and attached to a parent, so clicks and long
        // clicks are delivered.
        val h = ad.onCreateViewHolder(FrameLayout(ctx), 1).also { FrameLayout(ctx).addView(it.itemView) }
        ad.onBindViewHolder(h, 0); ad.onBindViewHolder(h, 1)
        h.ava!!.performClick(); h.itemView.performLongClick(); h.itemView.performClick()
        // Only the row tap, now bound to the group, reports a key: join.
        assertEquals(listOf("join"), got)
    }
}
