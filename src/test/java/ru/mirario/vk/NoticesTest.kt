/*
 * Checks notices on the main screen: badge counts on the bottom navigation, the notices list,
 * system notifications for new messages, and incoming talks that open TalkActivity. Everything
 * arrives through the app polling the stub server. Tests advance the main looper's clock with
 * Env.idle so the polls fire, then wait for the results. App.lastNotifyId records the newest event
 * id the app has seen and decides which events raise a notification.
 */
package ru.mirario.vk

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    @After fun end() = Env.end()
    /**
     * A missing or hidden badge counts as 0.
     */
    private fun badge(a: Activity, id: Int) = Env.nav(a).getBadge(id)?.let { if (it.isVisible) it.number else 0 } ?: 0
    private fun notes(a: Activity) = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
    private fun lastId(me: Env.Peer) = Env.call("GET", "/api/notify", me.token).getJSONObject("last").getInt("id")
    /**
     * Each row reads as name|sub.
     */
    private fun names(a: Activity) = Env.rows(a).map { r -> "${r.findViewById<TextView>(R.id.name).text}|${r.findViewById<TextView>(R.id.sub).text}" }

    @Test fun noticesListedAndMarkedRead() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        Env.call("POST", "/api/friends/${me.id}", ada.token)
        Env.say(ada, me, "Привет")
        val a = Env.main()
        // Advancing the clock lets the first poll run.
        Env.idle(4000)
        // The friend request and the message both count as notices; only the message counts on the
        // messages tab.
        Env.until { badge(a, R.id.nav_notify) == 2 && badge(a, R.id.nav_msg) == 1 }
        Env.nav(a).selectedItemId = R.id.nav_notify
        // The newest notice is listed first.
        Env.until { names(a) == listOf("Ада|Привет", "Ада|Заявка в друзья") }
        // Opening the tab marks notices read: its badge drops to 0 and the server reports none,
        // while the messages badge is unchanged.
        assertEquals(0 to 1, badge(a, R.id.nav_notify) to badge(a, R.id.nav_msg))
        assertEquals(0, Env.call("GET", "/api/notify", me.token).getInt("notices"))
        Env.rows(a)[0].performClick()
        assertEquals(ada.id, Env.started(a, ChatActivity::class.java).getIntExtra("user_id", 0))
    }

    @Test fun newMessageRaisesBadgeAndNote() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        Env.say(ada, me, "Привет")
        val a = Env.main()
        Env.idle(4000)
        // Once lastNotifyId is set the first poll is done; the message sent before it raised no
        // notification, so only the next one should.
        Env.until { App.lastNotifyId > 0 }
        Env.say(ada, me, "Как дела?")
        Env.idle(8000)
        Env.until { notes(a).isNotEmpty() }
        // single requires exactly one notification, the one for the second message.
        val n = notes(a).single().extras
        assertEquals("Ада|Как дела?", "${n.getString(Notification.EXTRA_TITLE)}|${n.getCharSequence(Notification.EXTRA_TEXT)}")
        // Both messages are unread, so the messages badge reads 2.
        Env.until { badge(a, R.id.nav_msg) == 2 }
    }

    @Test fun incomingTalkOpensTalkActivity() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val tid = Env.call("POST", "/api/talks", ada.token, JSONObject().put("to_id", me.id).put("kind", "video"))
            .getJSONObject("talk").getInt("id")
        val a = Env.main()
        Env.idle(4000)
        // A pending talk found by a poll opens TalkActivity with the talk's id, kind and the
        // caller's name.
        val t = Env.started(a, TalkActivity::class.java)
        assertEquals("$tid video Ада", "${t.getIntExtra("talk_id", 0)} ${t.getStringExtra("kind")} ${t.getStringExtra("name")}")
    }

    @Test fun notifyRulesSkipFirstOwnOlderTalkAndCall() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = Env.main()
        // first poll only records; then each step is one poll whose last id gets stored without a note
        fun poll(expect: Int) { Env.idle(8000); Env.until { App.lastNotifyId == expect } }
        Env.say(ada, me, "раз"); Env.idle(4000); Env.until { App.lastNotifyId == lastId(me) }
        // A talk raises no notification, but its id is still stored.
        Env.call("POST", "/api/talks", ada.token, JSONObject().put("to_id", me.id)); poll(lastId(me))
        // A call likewise raises none.
        Env.call("POST", "/api/calls", ada.token, JSONObject().put("to_id", me.id)); poll(lastId(me))
        // With myId set to Ада, her message counts as the user's own, so no notification is
        // raised.
        App.myId = ada.id; Env.say(ada, me, "два"); poll(lastId(me)); App.myId = me.id
        // With the stored id set above the server's, the new message looks older and raises none,
        // yet the poll still stores the server's last id.
        App.lastNotifyId = lastId(me) + 1000; Env.say(ada, me, "три"); poll(lastId(me))
        assertTrue(notes(a).isEmpty())
    }
}
