/*
 * Robolectric tests for incoming calls. LinkWatch runs a background thread that polls the Env
 * server and starts CallActivity when a call rings. The call screen's buttons then change the
 * call's server state along with App.ringCallId and App.liveCallId. Tests ring through a second
 * account's token and read the state back through the HTTP helpers.
 */
package ru.mirario.vk

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * A getter, so each read takes the notification list anew.
     */
    private val notes get() = shadowOf(Env.app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Stops any watcher left running before the test starts its own.
     */
    @Before fun clean() = LinkWatch.stop(Env.app)
    @After fun end() = Env.end()

    private fun screen(i: Intent) = Env.open(CallActivity::class.java, i)
    private fun ring(p: Env.Peer, to: Env.Peer) =
        Env.call("POST", "/api/calls", p.token, JSONObject().put("to_id", to.id)).getJSONObject("call").getInt("id")
    private fun state(p: Env.Peer, id: Int) = Env.call("GET", "/api/calls/$id", p.token).getJSONObject("call").getString("state")
    // call screens started so far (the list also holds the screens' own permission requests)
    private fun calls() = generateSequence { shadowOf(Env.app).nextStartedActivity }.filter { it.component?.className == CallActivity::class.java.name }.toList()
    /**
     * nextStartedActivity removes what it returns, so calls drains the queue. single then fails if
     * the watcher started more than one screen.
     */
    private fun opened(): Intent {
        var i: List<Intent> = emptyList()
        Env.until { calls().also { i = it }.isNotEmpty() }
        return i.single()
    }
    // this sandbox's threads running the watcher's loop
    private fun watchers() = Thread.getAllStackTraces().count { (t, s) ->
        t.contextClassLoader === LinkWatch::class.java.classLoader && s.any { it.className.startsWith(LinkWatch::class.java.name) } }

    @Test fun invitationOpensCallScreenOnceAndStopEndsWatcher() {
        val me = Env.signIn()
        val p = Env.peer("Ида")
        // Started twice; the watcher count below must still be one.
        LinkWatch.start(Env.app); LinkWatch.start(Env.app)
        val id = ring(p, me)
        val i = opened()
        // Checks the screen class, the call id and caller name extras, the NEW_TASK flag, and that
        // App.ringCallId records the ringing call.
        assertEquals(listOf(CallActivity::class.java.name, id, p.name, Intent.FLAG_ACTIVITY_NEW_TASK, id),
            listOf(i.component!!.className, i.getIntExtra("call_id", 0), i.getStringExtra("name"), i.flags and Intent.FLAG_ACTIVITY_NEW_TASK, App.ringCallId))
        assertEquals(1, watchers())
        // the next poll still sees the same ringing call and doesn't open it again
        Thread.sleep(2300)
        // Runs anything the poll posted to the main thread before the starts are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, calls().size)
        LinkWatch.stop(Env.app)
        // The thread may take a moment to exit, so the count is polled.
        Env.until { watchers() == 0 }
    }

    @Test fun acceptMakesCallLiveAndHangupEndsIt() {
        val me = Env.signIn()
        val p = Env.peer("Ида")
        LinkWatch.start(Env.app)
        val id = ring(p, me)
        val a = screen(opened())
        assertEquals(p.name, a.text(R.id.name))
        a.click(R.id.accept)
        Env.until { a.isFinishing }
        // After accepting, the server state is accepted and the id has moved from ringCallId to
        // liveCallId.
        assertEquals(listOf("accepted", id, 0), listOf(state(p, id), App.liveCallId, App.ringCallId))
        val n = notes.single()
        // Exactly one ongoing notification on the expected channel exists while the call is live.
        assertEquals("aura" to Notification.FLAG_ONGOING_EVENT, n.channelId to (n.flags and Notification.FLAG_ONGOING_EVENT))
        // the live call's screen hangs up
        screen(Intent().putExtra("call_id", id).putExtra("live", true)).click(R.id.hangup)
        Env.until { state(p, id) == "ended" }
        // Hanging up clears liveCallId and removes the notification.
        assertEquals(listOf(0, 0), listOf(App.liveCallId, notes.size))
    }

    @Test fun declineAndHangupEndRingingCalls() {
        val me = Env.signIn()
        val p = Env.peer("Ида")
        LinkWatch.start(Env.app)
        // Both buttons run against one watcher. Each round rings a new call, so the second round
        // also shows that a later call still opens its screen.
        listOf(R.id.decline to "declined", R.id.hangup to "ended").forEach { (btn, want) ->
            val id = ring(p, me)
            val a = screen(opened())
            assertEquals(id, App.ringCallId)
            a.click(btn)
            Env.until { a.isFinishing }
            assertEquals(listOf(want, 0, 0), listOf(state(p, id), App.ringCallId, App.liveCallId))
        }
    }
}
