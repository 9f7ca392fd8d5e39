package ru.mirario.vk

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    @After fun end() = Env.end()
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun nav(a: Activity) = a.findViewById<BottomNavigationView>(R.id.nav)
    private fun badge(a: Activity, id: Int) = nav(a).getBadge(id)?.let { if (it.isVisible) it.number else 0 } ?: 0
    private fun notes(a: Activity) = shadowOf(a.getSystemService(NotificationManager::class.java)).allNotifications
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun send(from: Env.Peer, to: Env.Peer, text: String) =
        Env.call("POST", "/api/chats/${to.id}/messages", from.token, JSONObject().put("text", text))
    private fun lastId(me: Env.Peer) = Env.call("GET", "/api/notify", me.token).getJSONObject("last").getInt("id")
    private fun names(a: Activity): List<String> {
        val l = a.findViewById<RecyclerView>(R.id.list)
        l.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(6000, EXACTLY)); l.layout(0, 0, 1080, 6000)
        return (0 until l.childCount).map { i -> l.getChildAt(i).let { r -> "${r.findViewById<TextView>(R.id.name).text}|${r.findViewById<TextView>(R.id.sub).text}" } }
    }
    private fun started(a: Activity, cls: Class<*>): Intent {
        var hit: Intent? = null
        Env.until { hit = shadowOf(a).nextStartedActivity?.takeIf { it.component?.className == cls.name }; hit != null }
        return hit!!
    }

    @Test fun noticesListedAndMarkedRead() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        Env.call("POST", "/api/friends/${me.id}", ada.token)
        send(ada, me, "Привет")
        val a = main()
        idle(4000)
        Env.until { badge(a, R.id.nav_notify) == 2 && badge(a, R.id.nav_msg) == 1 }
        nav(a).selectedItemId = R.id.nav_notify
        Env.until { names(a) == listOf("Ада|Привет", "Ада|Заявка в друзья") }
        assertEquals(0 to 0, badge(a, R.id.nav_notify) to badge(a, R.id.nav_msg))
        assertEquals(0, Env.call("GET", "/api/notify", me.token).getInt("notices"))
        a.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        assertEquals(ada.id, started(a, ChatActivity::class.java).getIntExtra("user_id", 0))
    }

    @Test fun newMessageRaisesBadgeAndNote() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        send(ada, me, "Привет")
        val a = main()
        idle(4000)
        Env.until { App.lastNotifyId > 0 }
        send(ada, me, "Как дела?")
        idle(8000)
        Env.until { notes(a).isNotEmpty() }
        val n = notes(a).single().extras
        assertEquals("Ада|Как дела?", "${n.getString(Notification.EXTRA_TITLE)}|${n.getCharSequence(Notification.EXTRA_TEXT)}")
        Env.until { badge(a, R.id.nav_msg) == 2 }
    }

    @Test fun incomingTalkOpensTalkActivity() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val tid = Env.call("POST", "/api/talks", ada.token, JSONObject().put("to_id", me.id).put("kind", "video"))
            .getJSONObject("talk").getInt("id")
        val a = main()
        idle(4000)
        val t = started(a, TalkActivity::class.java)
        assertEquals("$tid video Ада", "${t.getIntExtra("talk_id", 0)} ${t.getStringExtra("kind")} ${t.getStringExtra("name")}")
    }

    @Test fun notifyRulesSkipFirstOwnOlderTalkAndCall() {
        val me = Env.signIn(); val ada = Env.peer("Ада")
        val a = main()
        // first poll only records; then each step is one poll whose last id gets stored without a note
        fun poll(expect: Int) { idle(8000); Env.until { App.lastNotifyId == expect } }
        send(ada, me, "раз"); idle(4000); Env.until { App.lastNotifyId == lastId(me) }
        Env.call("POST", "/api/talks", ada.token, JSONObject().put("to_id", me.id)); poll(lastId(me))
        Env.call("POST", "/api/calls", ada.token, JSONObject().put("to_id", me.id)); poll(lastId(me))
        App.myId = ada.id; send(ada, me, "два"); poll(lastId(me)); App.myId = me.id
        App.lastNotifyId = lastId(me) + 1000; send(ada, me, "три"); poll(lastId(me))
        assertTrue(notes(a).isEmpty())
    }
}
